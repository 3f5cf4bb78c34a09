import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 2-D animated picture: the image "/name.png" and its data "/name.spr", a Config text with
 *   frames  = x, y, w, h, hotX, hotY for each frame (the hot point lands on the drawing point)
 *   anim<i> = ticks per frame, 1 to loop or 0 to play once, then the frame numbers
 * (animations numbered from 0 up to the first missing one). A copy shares the image and data
 * and keeps its own animation state. A new sprite plays animation 0.
 */
public final class Sprite {

    /** Set when an animation that plays once has shown its last frame. */
    public boolean finished;
    private Image image;
    private int[] frames;
    private int[][] anims;
    private int anim;
    private int step;
    private int tick;

    public Sprite(String name) {
        this.image = ResourceLoader.loadImage("/" + name + ".png");
        Config data = new Config("/" + name + ".spr");
        this.frames = data.getIntArray("frames");
        Vector list = new Vector();
        int[] anim;
        // Reads "anim0", "anim1", ... and stops at the first missing key.
        while ((anim = data.getIntArray("anim" + list.size())) != null) {
            list.addElement(anim);
        }
        this.anims = new int[list.size()][];
        list.copyInto(this.anims);
    }

    /**
     * The copy starts at animation 0, step 0, since those fields begin at 0.
     */
    public Sprite(Sprite other) {
        this.image = other.image;
        this.frames = other.frames;
        this.anims = other.anims;
    }

    /** -1 stops. Setting the animation already set changes nothing; another one starts over. */
    public final void setAnimation(int anim) {
        // Calling this every frame with the same animation keeps it running.
        if (anim != this.anim) {
            this.anim = anim;
            this.step = 0;
            this.tick = 0;
            this.finished = false;
        }
    }

    /** Draws the current frame and advances; draws nothing with no such animation (-1). */
    public final void draw(Graphics g, int x, int y) {
        if (this.anim < 0 || this.anim >= this.anims.length) {
            return;
        }
        int[] a = this.anims[this.anim];
        // a[0] is ticks per frame, a[1] the loop flag, and frame numbers start at a[2].
        this.drawFrame(g, x, y, a[this.step + 2]);
        // Each frame is drawn a[0] times: with 3, every frame shows for three draws.
        if (++this.tick >= a[0]) {
            this.tick = 0;
            if (++this.step + 2 >= a.length) {
                if (a[1] != 0) {
                    this.step = 0;
                } else {
                    // A play-once animation stays on its last frame.
                    --this.step;
                    this.finished = true;
                }
            }
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        // Six ints per frame: x, y, w, h, hotX, hotY.
        int i = frame * 6;
        // Anchor 20 is TOP | LEFT, so subtracting the hot point puts it on (x, y).
        g.drawRegion(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], 0, x - this.frames[i + 4], y - this.frames[i + 5], 20);
    }
}
