/**
 * Collision contact resolver for 2D bodies.
 * <p>
 * Tests registered bodies pairwise and records the earliest contacts
 * as pooled Contact records.
 */
public final class ContactSolver {

    /** Contact record between two bodies. */
    public static final class Contact {

        /**
         * Impact time as a 20-bit fixed-point fraction of the step; the solvers only store values
         * from 0 to 0x100000 (1.0), and findEntry prefers the smallest.
         */
        public long time = 0L;
        /**
         * Body the record belongs to, which findEntry matches on; other holds the partner in the
         * same contact.
         */
        public Body2 body = null;
        public Body2 other = null;
        /**
         * resolveSingle fills this for the edge owner from the hit point through
         * Body2.subtractOffset and for the vertex owner from its rest point; resolveDouble uses
         * the rest point.
         */
        public Vec2 anchor = new Vec2();
        /**
         * Written by recordContact; in resolveSingle the edge owner's record receives the negation
         * of the vertex owner's, so the pair carries equal and opposite offsets.
         */
        public Vec2 offset = new Vec2();
        /**
         * True for the record of the body whose vertex struck the edge, false for the edge owner's
         * record in resolveSingle.
         */
        public boolean active = false;

        /**
         * This record's own anchor and offset objects are kept and filled through copyFrom rather
         * than replaced by src's, while body and other become shared references.
         */
        public final void copyFrom(Contact src) {
            time = src.time;
            body = src.body;
            other = src.other;
            anchor.copyFrom(src.anchor);
            offset.copyFrom(src.offset);
            active = src.active;
        }
    }

    // Registered bodies and the pooled contact records
    private Body2[] slots = new Body2[64];
    /**
     * One past the highest filled slot; addSlot searches from here, and since no method here
     * removes a single body the registered bodies stay a gap-free prefix that findContacts relies
     * on.
     */
    private int slotCount = 0;
    /**
     * Pool sized like slots (64); when every entry is in use addEntry returns without storing the
     * record.
     */
    private Contact[] entries = new Contact[slots.length];
    /**
     * Marks which pooled records hold data from the current findContacts pass; the Contact objects
     * themselves are created lazily and kept across passes.
     */
    private boolean[] entryUsed = new boolean[entries.length];
    private int entryCount = 0;
    /**
     * Scratch vectors are static, so they are shared by every solver instance; tmpA to tmpC serve
     * resolveSingle, scratchD and scratchE resolveDouble, scratchF to scratchK computeImpact and
     * scratchL recordContact.
     */
    private static Vec2 tmpA = new Vec2();
    private static Vec2 tmpB = new Vec2();
    private static Vec2 tmpC = new Vec2();
    private static Vec2 scratchD = new Vec2();
    private static Vec2 scratchE = new Vec2();
    private static Vec2 scratchF = new Vec2();
    private static Vec2 scratchG = new Vec2();
    private static Vec2 scratchH = new Vec2();
    private static Vec2 scratchI = new Vec2();
    private static Vec2 scratchJ = new Vec2();
    private static Vec2 scratchK = new Vec2();
    private static Vec2 scratchL = new Vec2();

    static {
        new Vec2();
        new Vec2();
        new Vec2();
        new Vec2();
        new Vec2();
    }

    public final void addSlot(Body2 b) {
        // A non-negative index means the body is already registered, so adding it twice is
        // ignored; if no free slot is found the body stays unregistered with its index unchanged.
        if (b.index >= 0) {
            return;
        }
        // Find free slot
        for (int i = slotCount; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = b;
                b.index = i;
                slotCount = i + 1;
                return;
            }
        }
    }

    /**
     * Resetting each index to -1 lets addSlot accept the same bodies again; pooled contacts are
     * left as they are.
     */
    public final void clearSlots() {
        int n = slots.length;
        for (int i = 0; i < n; ++i) {
            if (slots[i] != null) {
                slots[i].index = -1;
                slots[i] = null;
            }
        }
        slotCount = 0;
    }

    /**
     * Takes the first unused entry, so after resetEntries the used entries always form a prefix of
     * the pool, which the early break in findEntry depends on.
     */
    private void addEntry(Contact aux) {
        if (aux == null) {
            return;
        }
        int size = entries.length;
        for (int i = 0; i < size; ++i) {
            Contact slot = entries[i];
            if (entryUsed[i]) {
                continue;
            }
            entryUsed[i] = true;
            entryCount++;
            if (slot == null) {
                slot = entries[i] = new Contact();
            }
            slot.copyFrom(aux);
            return;
        }
    }

    /**
     * Only the used flags are cleared; the Contact objects are kept for reuse.
     */
    private void resetEntries() {
        int n = entries.length;
        for (int i = 0; i < n; ++i) {
            entryUsed[i] = false;
        }
        entryCount = 0;
    }

    /**
     * Returns the earliest record for b from the last pass, or null; on equal times the first
     * stored wins because the comparison is strict. For records at 0x40000 and 0x20000 it returns
     * the second. The returned object is pooled and is overwritten by the next findContacts.
     */
    public final Contact findEntry(Body2 b) {
        Contact best = null;
        int size = entries.length;
        for (int i = 0; i < size; ++i) {
            if (entryUsed[i]) {
                Contact slot = entries[i];
                if (slot.body == b) {
                    if (best == null || best.time > slot.time) {
                        best = slot;
                    }
                }
            } else {
                break;
            }
        }
        return best;
    }

    /**
     * Starts a fresh pass, then tests every unordered pair once, stopping at the first empty slot.
     */
    public final void findContacts() {
        resetEntries();
        int limit = slots.length;
        for (int i = 0; i < limit - 1; ++i) {
            Body2 a = slots[i];
            if (a == null) {
                return;
            }
            int[] boundsA = a.getBounds();
            for (int j = i + 1; j < limit; ++j) {
                Body2 b = slots[j];
                if (b == null) {
                    break;
                }
                int[] boundsB = b.getBounds();
                // Bounds hold minimum values at 0 and 1 and maximum values at 2 and 3; a pair is
                // skipped only when the intervals are apart on an axis, so touching boxes still go
                // on to resolvePair.
                if (boundsA[0] > boundsB[2]) {
                    continue;
                }
                if (boundsA[2] < boundsB[0]) {
                    continue;
                }
                if (boundsA[1] > boundsB[3]) {
                    continue;
                }
                if (boundsA[3] < boundsB[1]) {
                    continue;  // y-axis reject
                }
                // Both orders are resolved so that each body's vertices are tested against the
                // other's edges.
                resolvePair(a, b);
                resolvePair(b, a);
            }
        }
    }

    public final boolean hasContacts() {
        if (entryCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the OR of the shape bits: 3 (for instance types 1 and 2) goes to
     * resolveDouble, 1 (types 1 and 1, or 1 and 0) goes to resolveSingle, and any other result,
     * such as 2 or 0, produces no contact.
     */
    public final void resolvePair(Body2 a, Body2 b) {
        int combined;
        if ((combined = a.shapeType | b.shapeType) == 3) {
            resolveDouble(a, b);
            return;
        }
        if (combined == 1) {
            resolveSingle(a, b);
        }
    }

    private void resolveSingle(Body2 primary, Body2 secondary) {
        int i;
        // tmpA becomes the secondary's displacement since its last position and interval its
        // rotation change, both handed to primary.integrate before primary's point arrays are
        // read.
        tmpA.copyFrom(secondary.pos);
        tmpA.subtract(secondary.lastPos);

        long interval = secondary.rotation - secondary.lastRotation;
        primary.integrate(secondary.lastPos, tmpA, interval);

        Vec2[] vertsA = primary.projectedPoints;
        Vec2[] centersA = primary.prevPoints;
        Vec2[] normalsA = primary.restPoints;
        Vec2[] centersB = secondary.prevPoints;
        // The sentinel is far above 0x100000, so if no impact is accepted the range check after
        // the loops returns without storing anything.
        long earliest = 0x10000000000L;  // large sentinel

        Contact bestB = new Contact();
        Contact bestA = new Contact();
        // Check each vertex of primary against edges of secondary
        int vertCount = vertsA.length;
        for (i = 0; i < vertCount; i++) {
            for (int k = 0; k < centersB.length; k++) {
                // The secondary's points are walked as a closed outline; with four points the
                // edges are 0-1, 1-2, 2-3 and 3-0.
                int i2 = (k < centersB.length - 1) ? (k + 1) : 0;
                long t;
                if ((t = computeImpact(
                        centersB[k], centersB[i2],
                        vertsA[i], centersA[i], tmpB, tmpC)) < 0L) {
                    continue;
                }
                if (t > 0x100000L) {
                    continue;
                }
                // Only a strictly earlier impact replaces the current best, so among equal times
                // the first vertex-edge pair tested is kept.
                if (t >= earliest) {
                    continue;
                }
                earliest = t;
                // Record contact points for both bodies
                bestB.time = t;
                bestB.body = secondary;
                bestB.other = primary;
                bestB.anchor.copyFrom(Body2.subtractOffset(tmpB, secondary.lastPos,
                        secondary.lastRotation));
                bestB.active = false;
                bestA.time = t;
                bestA.body = primary;
                bestA.other = secondary;
                bestA.anchor.copyFrom(normalsA[i]);
                bestA.active = true;
                recordContact(i, t, primary, tmpC, bestA.offset, interval);
                bestB.offset.copyFrom(bestA.offset);
                bestB.offset.negate();
            }
        }
        if (earliest < 0L) {
            return;
        }
        if (earliest > 0x100000L) {
            return;
        }
        // The scratch records are copied into the pool, edge owner first, then vertex owner.
        addEntry(bestB);
        addEntry(bestA);
    }

    private void resolveDouble(Body2 a, Body2 b) {
        Body2 staticBody;
        Body2 dynamicBody;
        // The body with bit 2 set in its shape type is taken as staticBody; if both have it, a is
        // chosen.
        if ((a.shapeType & 0x2) != 0) {
            staticBody = a;
            dynamicBody = b;
        } else {
            dynamicBody = a;
            staticBody = b;
        }
        // The dynamic body's points are committed before its arrays are read.
        dynamicBody.commitPoints();
        Vec2[] vertsA = dynamicBody.projectedPoints;
        Vec2[] centersA = dynamicBody.prevPoints;
        Vec2[] normalsA = dynamicBody.restPoints;
        Vec2[] centersB = staticBody.prevPoints;
        long earliest = 0x10000000000L;
        Contact staticContact = new Contact();
        // Test each vertex of dynamic body against the static axis
        int vertCount = vertsA.length;
        for (int i = 0; i < vertCount; i++) {
            // Only the static body's first two points are tested, as a single edge.
            int i1 = 0;
            int i2 = 1;
            long t;
            if ((t = computeImpact(
                    centersB[i1], centersB[i2],
                    vertsA[i], centersA[i], scratchD, scratchE)) < 0L) {
                continue;
            }
            if (t > 0x100000L) {
                continue;
            }
            if (t >= earliest) {
                continue;
            }
            earliest = t;
            staticContact.time = t;
            staticContact.body = dynamicBody;
            staticContact.other = staticBody;
            staticContact.anchor.copyFrom(normalsA[i]);
            staticContact.active = true;
            // A rotation argument of 0 makes the angle passed to rotate zero, so the offset is not
            // turned.
            recordContact(i, t, dynamicBody, scratchE, staticContact.offset, 0L);
        }
        if (earliest < 0L) {
            return;
        }
        if (earliest > 0x100000L) {
            return;
        }
        addEntry(staticContact);
    }

    /**
     * Returns the fraction t (20-bit fixed point, 0 to 1.0) along the path from pointB to pointA
     * at which the point meets the edge line, writing the meeting point and the edge normal;
     * -0x100000 signals no hit. numer is minus pointB's signed distance to the line and denom the
     * signed change over the step, so with pointB 0.75 before the line and pointA 0.25 past it t =
     * 0xC0000 whichever way the normal points.
     */
    private long computeImpact(
            Vec2 edgeA, Vec2 edgeB,
            Vec2 pointA, Vec2 pointB,
            Vec2 outPoint, Vec2 outNormal) {
        // Edge direction vector
        scratchF.copyFrom(edgeB);
        scratchF.subtract(edgeA);
        long edgeLength = scratchF.length();
        scratchF.normalize();
        // Normal to edge
        outNormal.copyFrom(scratchF.perpendicular());
        // Reject when the start point lies on the side of the edge where its cross product with
        // the edge direction is positive
        scratchG.copyFrom(pointA);
        scratchG.subtract(edgeA);
        if (scratchG.cross(scratchF) > 0L) {
            return -0x100000L;
        }
        scratchH.copyFrom(pointA);
        scratchH.subtract(pointB);
        scratchI.copyFrom(edgeA);
        scratchI.subtract(pointB);
        long denom = scratchH.dot(outNormal);
        long numer = scratchI.dot(outNormal);
        long t;
        // A zero denominator, a point moving parallel to the edge, is rejected like a negative t.
        if ((t = (denom != 0L) ? (numer << 20) / denom : -0x100000L) < 0L) {
            return -0x100000L;
        }
        if (t > 0x100000L) {
            return -0x100000L;
        }
        // Compute position on edge
        scratchJ.copyFrom(scratchH);
        // Moving pointB by t times its step gives the crossing point on the edge line.
        scratchJ.scale(t);
        scratchJ.add(pointB);
        // Check if that position is between the edge endpoints
        scratchK.copyFrom(scratchJ);
        scratchK.subtract(edgeA);
        long edgeOffset;
        // A zero-length edge is rejected the same way, and the dot product is scaled by edge
        // length to give a fraction along the edge.
        if ((edgeOffset = (edgeLength != 0L)
                ? (scratchK.dot(scratchF) << 20) / edgeLength 
                : -0x100000L) < 0L) {
            return -0x100000L;
        }
        if (edgeOffset > 0x100000L) {
            return -0x100000L;
        }
        outPoint.copyFrom(scratchJ);
        return t;
    }

    private void recordContact(int index, long t, Body2 body, Vec2 normal,
            Vec2 outOffset, long scale) {
        // The offset starts as the vertex's step from its previous to its projected position, is
        // reduced to its part along the normal, and is then scaled by minus the unused fraction of
        // the step: at t = 0xC0000 the factor is -0x40000 (-0.25).
        outOffset.copyFrom(body.projectedPoints[index]);
        outOffset.subtract(body.prevPoints[index]);

        scratchL.copyFrom(normal);
        outOffset.copyFrom(outOffset.project(scratchL));
        outOffset.scale(-(0x100000L - t));
        // Turn by the other body's rotation up to time t
        outOffset.rotate((scale * t) >> 20);
    }
}
