/**
 * A smoke, dirt or dust puff drawn as a sprite from the /effects image. Each puff holds a slot
 * in instances until its lifetime has passed; then expired turns true and the slot is freed.
 */
public final class SkidMark {
    public static SkidMark[] instances = new SkidMark[32];
    public boolean expired;
    /** Age and lifetime in seconds, 20-bit fixed point; the owner sets lifetime while age is 0. */
    public long age;
    public long lifetime;
    public Vec3 position = new Vec3();
    private int slot;
    private int cropX;
    private long startTime = System.currentTimeMillis();

    /**
     * Returns null when every slot is taken. The crop picks the 32 by 32 tile at cropX in the top
     * row of /effects.
     */
    private static SkidMark create(int cropX, Vec3 pos) {
        // Takes the first free slot. With all 32 in use, the puff is not made.
        for (int i = 0; i < instances.length; ++i) {
            if (instances[i] == null) {
                SkidMark mark = instances[i] = new SkidMark();
                mark.slot = i;
                mark.cropX = cropX;
                mark.position.set(pos);
                return mark;
            }
        }
        return null;
    }

    public static SkidMark createSmoke(Vec3 pos) {
        return create(0, pos);
    }

    public static SkidMark createDirt(Vec3 pos) {
        return create(32, pos);
    }

    public static SkidMark createDust(Vec3 pos) {
        return create(64, pos);
    }

    /**
     * Ages the puff by the time passed since it was made and draws it, growing from 16 to 48
     * units over its lifetime.
     */
    public final void render(SceneRenderer renderer) {
        // Milliseconds since creation in 20-bit seconds: 500 ms gives 524288. It follows the wall
        // clock, not the frames.
        age = (System.currentTimeMillis() - startTime << 20) / 1000L;
        if (age > lifetime) {
            expired = true;
            // Frees the slot so create can reuse it.
            instances[slot] = null;
            return;
        }
        // Scale (16 << 20) + (32 << 20) * age / lifetime: from 16 at age 0 to 48 at the end.
        renderer.renderSprite(ImageLoader.load("/effects"), cropX, 0, 32, 32, position, 16777216L + 33554432L * age / lifetime, false);
    }
}
