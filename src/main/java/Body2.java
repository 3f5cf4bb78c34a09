/**
 * Holds a box-shaped body as four corner points in its own frame, and turns them into world points
 * for its previous pose (lastPos, lastRotation) and its current pose (pos, rotation). setPosition
 * moves the current pose into the previous one, and restoreState rolls it back; both mark the
 * cached data dirty. getBounds then recomputes both corner sets and an integer box around them.
 * integrate writes a projected corner set from the previous pose and the given motion, and
 * commitPoints overwrites that set with the current corners. The scratch vectors are static, so
 * all instances share them.
 */
public final class Body2 {
    /**
     * Only 1 selects the four-corner shape; allocatePoints and initRestPoints do nothing for any
     * other value.
     */
    public int shapeType = 0;
    public int index = -1;
    public Vec2 pos = new Vec2();
    public Vec2 lastPos = new Vec2();
    public long rotation;
    public long lastRotation;
    public long width;
    public long height;
    public long depth;
    /**
     * Static scratch vectors shared by all instances; integrate overwrites all three on each call.
     */
    private static Vec2 tmpA = new Vec2();
    private static Vec2 tmpB = new Vec2();
    private static Vec2 tmpC = new Vec2();
    /**
     * Corners in the body's own frame; the other three arrays have the same length and are filled
     * from it. All four stay null unless shapeType is 1 when allocatePoints runs.
     */
    public Vec2[] restPoints = null;
    public Vec2[] prevPoints = null;
    public Vec2[] currPoints = null;
    public Vec2[] projectedPoints = null;
    private static Vec2 tmpD = new Vec2();
    private static Vec2 tmpE = new Vec2();
    /**
     * Set by markDirty; getBounds recomputes prevPoints, currPoints and bounds only while it is
     * true.
     */
    private boolean dirty = true;
    private int[] bounds = new int[4];

    public Body2(long width, long height, long depth) {
        // Must be set before allocatePoints, which switches on it; with the default 0 both calls
        // below would do nothing and every point array would stay null.
        this.shapeType = 1;
        this.allocatePoints(4);
        this.width = width;
        this.height = height;
        this.depth = depth;
        // Runs after the sizes are stored because it reads width, height and depth.
        this.initRestPoints();
    }

    public final void allocatePoints(int num) {
        switch (this.shapeType) {
            case 1:
                // Each call replaces all four arrays with fresh vectors, so any earlier points are
                // dropped.
                this.restPoints = new Vec2[num];
                this.prevPoints = new Vec2[num];
                this.currPoints = new Vec2[num];
                this.projectedPoints = new Vec2[num];

                for (int index = 0; index < num; ++index) {
                    this.restPoints[index] = new Vec2();
                    this.prevPoints[index] = new Vec2();
                    this.currPoints[index] = new Vec2();
                    this.projectedPoints[index] = new Vec2();
                }
                break;
            default:
                break;
        }
    }

    private void initRestPoints() {
        switch (this.shapeType) {
            case 1:
                // x spans plus and minus half the width, using integer division (a width of 5
                // gives 2 and -2), and y runs from -height to depth.
                this.restPoints[0].setXY(this.width / 2, -this.height);
                this.restPoints[1].setXY(-this.width / 2, -this.height);
                this.restPoints[2].setXY(-this.width / 2, this.depth);
                this.restPoints[3].setXY(this.width / 2, this.depth);
                break;
            default:
                break;
        }
    }

    public final void integrate(Vec2 targetPos, Vec2 displacement, long timeStep) {
        // tmpB ends up as the change that rotate(-timeStep) makes to the offset of lastPos from
        // targetPos.
        tmpA.copyFrom(this.lastPos);
        tmpA.subtract(targetPos);
        tmpB.copyFrom(tmpA);
        tmpB.rotate(-timeStep);
        tmpB.subtract(tmpA);
        // tmpC is this step's movement, pos - lastPos, with displacement removed and then rotated
        // by -timeStep.
        tmpC.copyFrom(this.pos);
        tmpC.subtract(this.lastPos);
        tmpC.subtract(displacement);
        tmpC.rotate(-timeStep);
        // Corners are turned by the current rotation less timeStep and placed at lastPos plus both
        // corrections; pos itself is never added.
        long angle = this.rotation - timeStep;

        for (int index = 0; index < this.restPoints.length; ++index) {
            this.projectedPoints[index].copyFrom(this.restPoints[index]);
            this.projectedPoints[index].rotate(angle);
            this.projectedPoints[index].add(this.lastPos);
            this.projectedPoints[index].add(tmpC);
            this.projectedPoints[index].add(tmpB);
        }

    }

    public final void restoreState() {
        // lastPos and lastRotation are left as they are, so the previous and current poses match
        // afterwards.
        this.pos.copyFrom(this.lastPos);
        this.rotation = this.lastRotation;
        this.markDirty();
    }

    /**
     * The rotation field is the corner rotation angle.
     */
    public final void setPosition(Vec2 newPos, long newRotation) {
        // The old pose is saved before the new one is stored, so getBounds can box the motion
        // between the two.
        this.lastPos.copyFrom(this.pos);
        this.pos.copyFrom(newPos);
        this.lastRotation = this.rotation;
        this.rotation = newRotation;
        this.markDirty();
    }

    private void computePrevPoints() {
        if (this.restPoints != null) {
            for (int index = 0; index < this.restPoints.length; ++index) {
                // addOffset returns the shared tmpD, so its value is copied out before the next
                // call overwrites it.
                this.prevPoints[index].copyFrom(addOffset(this.restPoints[index], this.lastPos, this.lastRotation));
            }
        }
    }

    private void computeCurrPoints() {
        if (this.restPoints != null) {
            for (int index = 0; index < this.restPoints.length; ++index) {
                this.currPoints[index].copyFrom(addOffset(this.restPoints[index], this.pos, this.rotation));
            }
        }
    }

    /**
     * currPoints only change when getBounds runs while dirty, so this copies the corners as of
     * that call.
     */
    public final void commitPoints() {
        for (int index = 0; index < this.projectedPoints.length; ++index) {
            this.projectedPoints[index].copyFrom(this.currPoints[index]);
        }
    }

    /**
     * Turns base by angle and then moves it by offset. The result is the static tmpD, valid only
     * until the next addOffset call from any instance.
     */
    public static final Vec2 addOffset(Vec2 base, Vec2 offset, long angle) {
        tmpD.copyFrom(base);
        tmpD.rotate(angle);
        tmpD.add(offset);
        return tmpD;
    }

    /**
     * Runs the steps of addOffset backwards with the angle negated; the result is the static tmpE,
     * overwritten by the next call.
     */
    public static final Vec2 subtractOffset(Vec2 base, Vec2 offset, long angle) {
        tmpE.copyFrom(base);
        tmpE.subtract(offset);
        tmpE.rotate(-angle);
        return tmpE;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    // Integer bounding box (minX, minY, maxX, maxY) around the previous and current corner points.
    public final int[] getBounds() {
        // Returns the same array on every call, so a caller holding it sees later updates; while
        // not dirty, the cached box is returned untouched.
        if (this.dirty) {
            this.dirty = false;
            this.computePrevPoints();
            this.computeCurrPoints();
            Vec2[] prev = this.prevPoints;
            Vec2[] curr = this.currPoints;
            // Each coordinate is shifted right by 20 to whole units and padded by one. The
            // arithmetic shift rounds down, so x = 5.5 units gives 4 and 6, and x = -0.5 units
            // gives -2 and 0. Seeding from prev[0] starts the box at a real point.
            this.bounds[0] = (int) (prev[0].x >> 20) - 1;
            this.bounds[1] = (int) (prev[0].y >> 20) - 1;
            this.bounds[2] = (int) (prev[0].x >> 20) + 1;
            this.bounds[3] = (int) (prev[0].y >> 20) + 1;

            int minX;
            int minY;
            int maxX;
            int maxY;
            for (int index = 0; index < prev.length; ++index) {
                minX = (int) (prev[index].x >> 20) - 1;
                minY = (int) (prev[index].y >> 20) - 1;
                maxX = (int) (prev[index].x >> 20) + 1;
                maxY = (int) (prev[index].y >> 20) + 1;
                if (this.bounds[0] > minX) {
                    this.bounds[0] = minX;
                }

                if (this.bounds[1] > minY) {
                    this.bounds[1] = minY;
                }

                if (this.bounds[2] < maxX) {
                    this.bounds[2] = maxX;
                }

                if (this.bounds[3] < maxY) {
                    this.bounds[3] = maxY;
                }
            }

            if (curr != null) {
                for (int index = 0; index < curr.length; ++index) {
                    minX = (int) (curr[index].x >> 20) - 1;
                    minY = (int) (curr[index].y >> 20) - 1;
                    maxX = (int) (curr[index].x >> 20) + 1;
                    maxY = (int) (curr[index].y >> 20) + 1;
                    if (this.bounds[0] > minX) {
                        this.bounds[0] = minX;
                    }

                    if (this.bounds[1] > minY) {
                        this.bounds[1] = minY;
                    }

                    if (this.bounds[2] < maxX) {
                        this.bounds[2] = maxX;
                    }

                    if (this.bounds[3] < maxY) {
                        this.bounds[3] = maxY;
                    }
                }
            }
        }

        return this.bounds;
    }
}
