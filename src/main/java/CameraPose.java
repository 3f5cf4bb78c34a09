/**
 * Positions and aims a chase camera from two bodies, each paired with a local offset:
 * storeEndpoint records them, and fetchPoint turns an offset into a world point by rotating it
 * into the body's axes and adding the body's position. onTick moves the camera by the strategy
 * chosen in mode, then refreshes its place on the road track. clampToRoad then uses that place to
 * pull the camera back within the road's side limit, smooth its height and add shake. Statics
 * scratchVec, scratchVec2, scratchFlat and sampleBuffer are shared by every instance and only hold
 * data during a single call.
 */
public final class CameraPose extends Body {

    public Body anchor;
    public long anchorX;
    public long anchorY;
    public long anchorZ;
    public Body target;
    public long targetX;
    public long targetY;
    public long targetZ;
    /**
     * Reused rotation: captureSamples overwrites its first three columns on every fetchPoint and
     * keeps its translation column.
     */
    private Transform state = new Transform();
    /**
     * World point from the anchor endpoint; the camera turns toward it, and clampToRoad re-aims at
     * the value onTick last stored here.
     */
    public Vec3 forward = new Vec3();
    /**
     * World point from the target endpoint, used as the spot the camera moves to.
     */
    public Vec3 backward = new Vec3();
    private static Vec3 scratchVec = new Vec3();
    /**
     * Orbit angle, advanced by angularRate * dt >> 20 on each orbit call.
     */
    private long phase = 0x0L;
    private long angularRate = 823549L;
    private static Vec3 scratchVec2 = new Vec3();
    public long trackDistance;
    public int waypointIndex;
    private long lateralOffset;
    public int segment = 0;
    public int level = 6;
    private static Vec2 scratchFlat = new Vec2();
    private long alignment;
    public boolean behind;
    public Vec3 previous = new Vec3();
    /**
     * Counted down on every clampToRoad call; jitter is added while it is still positive before
     * the decrement.
     */
    private int shakeFrames;
    public Vec3 offset = new Vec3();
    public Vec3 correction = new Vec3();
    public Vec3 correctionB = new Vec3();
    public int mode = 0;
    private static long[] sampleBuffer = new long[12];

    public CameraPose() {
        position.set(0, 0, 0);
    }

    public CameraPose(long px, long py, long pz) {
        position.set(px, py, pz);
    }

    private void steerToTarget(long dt) {
        fetchPoint(forward, 1);
        fetchPoint(backward, 0);
        // Each rate is dt * rate >> 20, capped at 0x100000; for example dt 0x8000 and followRate
        // 0x400000 give 0x20000.
        moveWithCorrection(backward.x, backward.y, backward.z,
            anchor.posB, anchor.posA,
            Math.min(0x100000, dt * PauseMenu.instance.followRate >> 20),
            Math.min(0x100000, dt * PauseMenu.instance.sideFollowRate >> 20));
        turnToward(forward.x, forward.y, forward.z,
            Math.min(0x100000, dt * PauseMenu.instance.followRate >> 20));
        // keep the original distance to the target
        scratchVec.set(targetX, targetY, targetZ);
        // Length of the stored target offset, which the lines below restore after the move changed
        // the camera's distance from the target.
        long dist = scratchVec.length();
        scratchVec.set(position.x - target.position.x,
            position.y - target.position.y,
            position.z - target.position.z);
        scratchVec.setLength(dist);
        position.x = target.position.x + scratchVec.x;
        position.y = target.position.y + scratchVec.y;
        position.z = target.position.z + scratchVec.z;
    }

    public final void orbit(long dt) {
        phase += angularRate * dt >> 20;
        scratchVec2.set(targetX, 0, targetZ);
        // Only the horizontal part of the offset sets the radius, so targetY is left as it is.
        long radius = scratchVec2.length();
        targetX = radius * FixedMath.cos(phase) >> 20;
        targetZ = radius * FixedMath.sin(phase) >> 20;
        fetchPoint(forward, 1);
        fetchPoint(backward, 0);
        moveTo(backward.x, backward.y, backward.z, 0x100000);
        turnToward(forward.x, forward.y, forward.z, 0x100000);
    }

    private void settle() {
        fetchPoint(forward, 1);
        fetchPoint(backward, 0);
        moveTo(backward.x, backward.y, backward.z, 0x100000);
        turnToward(forward.x, forward.y, forward.z, 0x100000);
    }

    private void coast() {
        fetchPoint(forward, 1);
        fetchPoint(backward, 0);
        // Half the move rate of settle, while turning at the full rate.
        moveTo(backward.x, backward.y, backward.z, 0x80000);
        turnToward(forward.x, forward.y, forward.z, 0x100000);
    }

    public final void onTick(long dt) {
        switch (mode) {
            case 0:
                steerToTarget(dt);
                break;
            case 1:
                coast();
                break;
            case 2:
                orbit(dt);
            case 3:
                settle();
                break;
            default:
                break;
        }
        // trackDistance, waypointIndex and segment each take the previous value as a search hint, so they must be
        // updated in this order.
        RoadTrack roadTrack = PauseMenu.instance.track;
        trackDistance = roadTrack.projectOntoSegment(position.x, position.z, waypointIndex);
        waypointIndex = roadTrack.findSegment(trackDistance, waypointIndex);
        lateralOffset = roadTrack.signedSegmentDistance(position.x, position.z, waypointIndex);
        segment = roadTrack.findIndex(roadTrack.showLinePoints, trackDistance, segment);
        level = roadTrack.byteAt(roadTrack.showLineHeights, segment);
        // The camera's posB flattened to x and z, compared with the player's offsetC; a negative
        // dot product sets behind.
        scratchFlat.setXY(posB.x, posB.z);
        alignment = scratchFlat.dot(PauseMenu.instance.player.offsetC);
        behind = alignment < 0;
    }

    public final void clampToRoad() {
        RoadTrack roadTrack = PauseMenu.instance.track;
        boolean dirty = false;
        // Allowed sideways distance from the centre line: half the road plus the side strip, times
        // 20.
        long bounds = (roadTrack.roadWidth / 2 + roadTrack.sideWidth) * 20;
        if (Math.abs(lateralOffset) > bounds) {
            lateralOffset = lateralOffset > 0 ? bounds : -bounds;
            // The side offset is passed negated, so the lateral sign here is the opposite of
            // sideOffsetPoint's.
            Vec3 clipped = roadTrack.sideOffsetPoint(trackDistance, -lateralOffset, waypointIndex);
            dirty = true;
            long deltaX = Math.abs(clipped.x - position.x) +
                Math.abs(clipped.z - position.z);
            // Raises the camera by the Manhattan distance it was pulled sideways.
            position.y += deltaX;
            position.x = clipped.x;
            position.z = clipped.z;
        }
        long vel = position.y - previous.y;
        // Keeps half of the vertical change since the last call; previous.y 10 and position.y 14
        // give 12.
        position.y = previous.y + vel / 2;
        // Stored before the shake below, so the jitter does not feed the next call's height
        // smoothing.
        previous.set(position);
        if (shakeFrames-- > 0) {
            dirty = true;
            position.x += (FixedMath.random(0x2000) - 0x1000) * 1024L;
            position.y += (FixedMath.random(0x2000) - 0x1000) * 1024L;
            position.z += (FixedMath.random(0x2000) - 0x1000) * 1024L;
        }
        if (dirty) {
            // Re-aims at the forward point from the last onTick because the position was changed
            // after onTick aimed the camera.
            turnToward(forward, 0x100000);
        }
    }

    private void moveWithCorrection(long px, long py, long pz, Vec3 a, Vec3 b, long t1, long t2) {
        offset.set(px, py, pz);
        offset.subtract(position);
        // Limit of 400 units in 20-bit fixed point; a larger offset on any axis skips the split
        // and moves straight there.
        long m = 400 * (1 << 20);
        if (!(Math.abs(offset.x) > m || Math.abs(offset.y) > m || Math.abs(offset.z) > m)) {
            correction.set(a);
            correctionB.set(b);
            // Projects the offset onto a, then onto b; correction becomes position plus the a
            // part, and correctionB adds the b part on top.
            correction.scale(offset.dot(correction));
            correctionB.scale(offset.dot(correctionB));
            correction.add(position);
            correctionB.add(correction);
            // Both moves keep the requested height py and only apply the split in x and z, the a
            // part at rate t1 and the b part at rate t2.
            moveTo(correction.x, py, correction.z, t1);
            moveTo(correctionB.x, py, correctionB.z, t2);
        } else {
            moveTo(px, py, pz, t1);
        }
    }

    public final void setEndpoint(Body b, long px, long py, long pz, int id) {
        storeEndpoint(b, px, py, pz, id);
    }

    /**
     * id 1 sets the anchor and id 0 sets the target; any other id changes nothing.
     */
    public final void storeEndpoint(Body b, long px, long py, long pz, int id) {
        if (id == 1) {
            anchorX = px;
            anchorY = py;
            anchorZ = pz;
            anchor = b;
        }
        if (id == 0) {
            targetX = px;
            targetY = py;
            targetZ = pz;
            target = b;
        }
    }

    /**
     * id must be 0 or 1, with that endpoint already stored, because the chosen body is
     * dereferenced both here and in captureSamples.
     */
    public final void fetchPoint(Vec3 res, int id) {
        long px = 0, py = 0, pz = 0;
        Body b = null;
        if (id == 1) {
            px = anchorX;
            py = anchorY;
            pz = anchorZ;
            b = anchor;
        }
        if (id == 0) {
            px = targetX;
            py = targetY;
            pz = targetZ;
            b = target;
        }
        res.set(px, py, pz);
        captureSamples(id);
        state.transformVector(res);
        res.add(b.position);
    }

    /**
     * Fills a row-major 3x4 matrix whose columns are the body's posB, this camera's unitY and the
     * body's posA, with state's own translation column kept.
     */
    private void captureSamples(int id) {
        Body b = null;
        if (id == 1) {
            b = anchor;
        }
        if (id == 0) {
            b = target;
        }
        sampleBuffer[0] = b.posB.x;
        sampleBuffer[1] = unitY.x;
        sampleBuffer[2] = b.posA.x;
        sampleBuffer[3] = state.m03;
        sampleBuffer[4] = b.posB.y;
        sampleBuffer[5] = unitY.y;
        sampleBuffer[6] = b.posA.y;
        sampleBuffer[7] = state.m13;
        sampleBuffer[8] = b.posB.z;
        sampleBuffer[9] = unitY.z;
        sampleBuffer[10] = b.posA.z;
        sampleBuffer[11] = state.m23;
        state.setFromArray(sampleBuffer);
    }
}
