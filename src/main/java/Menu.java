import javax.microedition.lcdui.Graphics;

/**
 * Two screens of RallyCanvas. The race screen loads a PauseMenu over ten prepare calls, then
 * steps, draws and ends it. The model view shows one turning model (a car, or a track preview)
 * in a viewport; its items keep each model's turn in their owner Transform.
 */
public final class Menu {

    public static int screenWidth;
    public static int screenHeight;
    public boolean finished;
    public boolean paused;
    /** 1 while racing, 2 once the race is over and the results are valid. */
    public int raceState;
    public TextFont smallFont;
    public TextFont largeFont;
    public Object[] items;
    private PauseMenu race;
    private MiniMap map;
    private long lastTime;
    private int x, y, width, height, selected;
    private String[] names;
    private String model;
    private SceneState scene;
    private static Vec3 tmp = new Vec3();

    public Menu(TextFont small, TextFont large) {
        smallFont = small;
        largeFont = large;
    }

    public Menu(String[] carNames, int x, int y, int h, int w, int dx, int dy, int dz, int count) {
        this.x = x;
        this.y = y;
        height = h;
        width = w;
        names = carNames;
        items = new Object[count];
        for (int i = 0; i < count; i++) {
            items[i] = new MenuItem();
        }
        scene = new SceneState();
        // World units become 20-bit fixed point. The camera looks at the origin, where the model
        // turns.
        scene.cameraPose.setPosition((long) dx << 20, (long) dy << 20, (long) dz << 20);
        scene.cameraPose.lookAt(0L, 0L, 0L);
    }

    /** The track preview: the model "/" + trackId + variant. */
    public Menu(String trackId, String variant, int x, int y, int h, int w, int dx, int dy, int dz, int count) {
        this(null, x, y, h, w, dx, dy, dz, count);
        model = "/" + trackId + variant;
    }

    public final void select(int i) {
        selected = i;
    }

    /** Frees the models; RallyCanvas builds a new view when items is null. */
    public final void reset() {
        items = null;
        scene = null;
    }

    /** progress runs 10, 20 ... 100, one loading step each. */
    public final void prepare(PauseMenu race, int progress, int w, int h) {
        this.race = race;
        // Progress 10..100 maps to build steps 0..9.
        race.build(progress / 10 - 1);
        if (progress == 100) {
            // The map needs the track points, which exist only after the last build step.
            map = new MiniMap(race.track.points, race, w - 44, 4, 40, 40, race.trackIndex);
            raceState = 1;
        }
    }

    public final void update(Graphics g, int keyStates) {
        long now = System.currentTimeMillis();
        // The frame time is clamped to 0..100 ms so a stall never makes one huge step. The first
        // frame, or the first after a pause, counts 0.
        int ms = lastTime == 0L ? 0 : (int) Math.min(100L, Math.max(0L, now - lastTime));
        // Keeping 0 while paused stops the pause from being counted when play resumes.
        lastTime = paused ? 0L : now;
        if (race == null) {
            drawModel(g, ms);
            return;
        }
        // The race moves in steps of at most 40 ms: 100 ms runs as 40, 40, 20.
        for (; ms > 0 && !paused; ms -= 40) {
            race.tick(Math.min(ms, 40), keyStates);
        }
        // Once phase leaves 0, raceState stays 2, and finished is re-read from overTime every
        // frame.
        if (race.phase != 0) {
            raceState = 2;
            finished = race.overTime > 3000;
        }
        CameraPose cam = race.camera;
        // Tiles are drawn only within r (3000 units) of a point 2000 times posB ahead of the
        // camera.
        long cx = cam.position.x + cam.posB.x * 2000L;
        long cz = cam.position.z + cam.posB.z * 2000L;
        long r = 3000L << 20;
        if (race.track.tileSize > 0) {
            race.track.render(race.root, g, cx - r, cz - r, cx + r, cz + r);
        }
        race.root.draw(g);
        drawHud(g);
    }

    /**
     * Lap or time left, position and race time at the top left, the map at the top right, the
     * speed at the bottom right, and the countdown or the finish in the middle.
     */
    private void drawHud(Graphics g) {
        String[] label = LocalizedStrings.hudLabels;
        int w = screenWidth;
        int h = screenHeight;
        PauseMenu r = race;
        map.drawTrack(g);
        if (r.laps > 0) {
            // The lap shown is clamped to 1..laps, so it never reads 4/3 after the finish.
            smallFont.drawText(g, 4, 4, label[0] + " " + Math.max(1, Math.min(r.completedLaps + 1, r.laps)) + "/" + r.laps, 2);
        } else {
            smallFont.drawText(g, 4, 4, label[3] + " " + r.formatTime(r.timeLeft), 2);
        }
        smallFont.drawText(g, 4, 20, label[1] + " " + (r.playerPlace + 1) + "/" + r.carCount, 2);
        smallFont.drawText(g, 4, 36, label[2] + " " + r.formatTime(r.elapsedTime), 2);
        // The fixed-point speed times 3.6, whole part only: 10 << 20 shows 36.
        smallFont.drawText(g, w - 4, h - 20, (Math.abs(r.player.speed) * 36L / 10L >> 20) + " " + LocalizedStrings.speedUnitText, 4);
        String big = null;
        if (r.startCountdown > 0L) {
            // The whole part plus one: a countdown of 2.5 shows 3.
            big = "" + ((r.startCountdown >> 20) + 1);
        } else if (r.phase != 0) {
            big = label[4];
        }
        if (big != null) {
            largeFont.drawText(g, w >> 1, h >> 2, big, 1);
        }
    }

    /** Turns the selected model by 1 radian a second and draws it into the viewport. */
    private void drawModel(Graphics g, int ms) {
        if (items == null) {
            return;
        }
        MenuItem item = (MenuItem) items[selected];
        if (item.meshes == null) {
            // Missing art leaves the view empty.
            item.meshes = new MeshSet[0];
            if (model == null) {
                // A showroom Car takes its parent from the current race, so one must exist.
                if (PauseMenu.instance == null) {
                    new PauseMenu(null, null, null, null);
                }
                Car car = new Car("/" + names[selected] + ".cfg");
                item.offsets = car.wheelOffsets;
                item.meshes = car.meshes;
            } else {
                item.offsets = new Vec3[]{new Vec3()};
                item.meshes = new MeshSet[]{new MeshSet(model, model)};
                item.meshes[0].context = new Transform();
            }
        }
        Transform turn = item.owner;
        // The current turn is read back from the matrix, so no separate angle is stored. 1048 per
        // ms is about 2^20 per second, i.e. 1 radian.
        long angle = FixedMath.atan2(turn.m20, turn.m00) + ms * 1048L;
        turn.setIdentity();
        turn.rotateY(angle);
        int i;
        for (i = 0; i < item.meshes.length; i++) {
            MeshSet mesh = item.meshes[i];
            // Rebuilt from identity every frame, so turns never pile up.
            mesh.context.setIdentity();
            // The right wheels, 2 and 4, are the left ones mirrored.
            if (i == 2 || i == 4) {
                mesh.context.rotateY180();
            }
            mesh.context.multiplyBy(turn);
            tmp.set(item.offsets[i]);
            // The offset turns with the model, so the wheels stay in place around the body.
            turn.transformVector(tmp);
            mesh.position.set(tmp);
            // Meshes with no parts are not added to the scene.
            if (mesh.parts.length > 0) {
                scene.addSlot(mesh);
            }
        }
        g.setClip(x, y, width, height);
        scene.draw(g);
        for (i = 0; i < item.meshes.length; i++) {
            // Slots are removed after drawing, so the scene holds no model between frames.
            scene.removeSlot(item.meshes[i]);
        }
    }

    /** Frees the race. */
    public final void release() {
        // Clears the shared instance only if it is this race, so a newer race stays set.
        if (race != null && PauseMenu.instance == race) {
            PauseMenu.instance = null;
        }
        race = null;
        map = null;
        Car.raceStarted = false;
    }
}
