/*
 * Draws a flat map of a race track with a dot for each car on top of a track sprite, using only
 * the x and z axes. The constructor scans the track's x, y, z triples for each axis's minimum and
 * maximum. From those it derives fixed-point scale factors that fit the x and z ranges into the
 * given width and height. drawTrack then maps each car's position through those factors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap {
    private long minX = 9223372036854775807L;
    private long minY = 9223372036854775807L;
    private long minZ = 9223372036854775807L;
    private long maxX = -9223372036854775808L;
    private long maxY = -9223372036854775808L;
    private long maxZ = -9223372036854775808L;
    private long rangeX;
    private long rangeZ;
    private Car[] carModels;
    private int carCount;
    private int playerIndex;
    private int trackFrame;
    private Sprite trackSprite;
    private int imageAnchor = 20;
    /**
     * Static scratch for one triple, shared by all instances.
     */
    private static long[] coords = new long[3];
    private Image overlayImage;
    private int x;
    private int y;
    private int width;
    private int height;
    private int mapWidth = 240;
    private int mapHeight = 240;
    private int margin = 0;
    private long scaleX;
    private long scaleZ;

    public MiniMap(short[] track, PauseMenu race, int x, int y, int width, int height, int trackFrame) {
        new Body();
        new Transform();
        new Vec3();
        new Vec3();
        this.trackFrame = trackFrame;
        this.trackSprite = new Sprite("track");
        this.carModels = race.cars;
        this.carCount = race.carCount;
        this.playerIndex = race.playerIndex;

        // Track data is stored as x, y, z triples.
        for (int index = 0; index < track.length; index += 3) {
            // Shifting by 20 puts track values in the same fixed-point scale as the car positions
            // they are later subtracted from in drawTrack.
            coords[0] = (long) track[index] << 20;
            coords[1] = (long) track[index + 1] << 20;
            coords[2] = (long) track[index + 2] << 20;
            if (coords[0] < this.minX) {
                this.minX = coords[0];
            }

            if (coords[0] > this.maxX) {
                this.maxX = coords[0];
            }

            if (coords[1] < this.minY) {
                this.minY = coords[1];
            }

            if (coords[1] > this.maxY) {
                this.maxY = coords[1];
            }

            if (coords[2] < this.minZ) {
                this.minZ = coords[2];
            }

            if (coords[2] > this.maxZ) {
                this.maxZ = coords[2];
            }
        }

        this.rangeX = this.maxX - this.minX;
        this.rangeZ = this.maxZ - this.minZ;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The map area always takes the given size, replacing the 240 defaults.
        this.mapWidth = this.width;
        this.mapHeight = this.height;
        long mapW = this.mapWidth;
        long mapH = this.mapHeight;
        // Scales carry 40 fraction bits so that the >> 40 in drawTrack yields pixels. A range of
        // 1000 units (1000 << 20) and a width of 100 give 104857, and a car 500 units past minX
        // lands 49 pixels in. A zero range on either axis makes this division throw
        // ArithmeticException.
        this.scaleX = (mapW << 40) / this.rangeX;
        this.scaleZ = (mapH << 40) / this.rangeZ;
    }

    public final void drawTrack(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Opened to the full screen so dots at the map edge are not cut; the caller's clip is
        // restored afterwards.
        g.setClip(0, 0, 240, 320);
        this.trackSprite.drawFrame(g, this.x + this.width / 2, this.y + this.height / 2, this.trackFrame);

        for (int index = 0; index < this.carCount; ++index) {
            // margin / 2 shifts each dot by half the margin, which is 0 here.
            int dotX = (int) ((((Body) this.carModels[index]).position.x - this.minX) * this.scaleX >> 40) + this.x + this.margin / 2;
            int dotY = (int) ((((Body) this.carModels[index]).position.z - this.minZ) * this.scaleZ >> 40) + this.y + this.margin / 2;
            if (index == this.playerIndex) {
                g.setColor(16751617);
            } else {
                g.setColor(16711680);
            }

            // A 6 by 6 circle centred on the dot's point.
            g.fillArc(dotX - 3, dotY - 3, 6, 6, 0, 360);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawOverlay(Graphics g) {
        // No overlay image is made for the map, so there is nothing to draw without one.
        if (this.overlayImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the image's top-left corner.
            g.drawImage(this.overlayImage, this.x, this.y, 20);
        }
    }
}
