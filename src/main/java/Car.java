// Car — a simulated car body. Owns its physics simulation, state,
// and body representation.
public final class Car extends Body {
    /**
     * Shared by every car. Until it is set, stepMotion zeroes throttle and steering, and the AI
     * stuck check keeps resetting its timer.
     */
    public static boolean raceStarted = false;
    public RoadTrack track;
    public Setup setup = null;
    /**
     * The car reads gravity scale, the grip mode, the race leader, the contact solver and the
     * visible distance window from this menu object.
     */
    public PauseMenu mode = PauseMenu.instance;
    public int gridPosition;
    public int lapNumber;
    public boolean finished;
    public boolean isFrozen = false;
    public Car carAhead;
    /**
     * Only applyDistanceCorrection reads this. When it is null, the AI keeps its racing line and
     * makes no sideways correction.
     */
    public Car carBehind;
    /**
     * 0 selects the player path (key input, gear boosts, vibration, trail effects, lap-zone
     * tracking) and 1 selects the AI path. With any other value, onTick does nothing.
     */
    public int controller = 0;
    /**
     * 1 enables manual down-shifting in handleInput and the per-gear speed cap in limitTraction.
     * Any other value always derives the gear from speed.
     */
    public int transmissionType = 1;
    public int gearCount = 6;
    /**
     * Gears run from 1 to gearCount; handleInput clamps the value to that range.
     */
    public int currentGear = 1;
    public boolean autoShift = true;
    /**
     * Physics-space position. x and z are swapped relative to Body.position and scaled down by 20;
     * updatePose writes Body.position as (z*20, y*20, x*20).
     */
    private Vec3 position = new Vec3();
    /**
     * The saved pose is taken at the start of each stepMotion and by placeOnGrid, and restoreState
     * and rewindState move back toward it.
     */
    private Vec3 savedPosition = new Vec3();
    /**
     * The heading is in physics space. syncChassis pushes it into the chassis facing, and
     * readHeadingFromChassis reads it back after each physics step.
     */
    private long heading;
    private long savedHeading;
    public Body2 dimensions;
    /**
     * This is the starting hint for the track's segment searches. It is refreshed every tick, so
     * each lookup starts near the last position.
     */
    public int waypointIndex = 0;
    /**
     * This is the track distance projected by updateTrackState, and it wraps at track.trackLength.
     * prevTrackDistance keeps the previous tick's value.
     */
    public long trackDistance = 0L;
    public long prevTrackDistance = 0L;
    /**
     * This is the signed sideways distance from the track line, at world scale (20 times physics
     * scale). Its sign picks the left or right surface and light data.
     */
    public long lateralOffset = 0L;
    public long speed = 0L;
    /**
     * These fields are index hints and sampled bytes from the track's left and right surface and
     * light lines at trackDistance, refreshed every tick.
     */
    public int leftSurfaceSeg = 0;
    public int rightSurfaceSeg = 0;
    public int leftSurface = 0;
    public int rightSurface = 0;
    public int leftLightSeg = 0;
    public int leftLight = 0;
    public int rightLightSeg = 0;
    public int rightLight = 0;
    /**
     * recompute fills these fields for the player only. lapScale is the Q20 fraction of the
     * current run of equal indicator zones already covered.
     */
    public int lapSegmentIndex;
    public long lapScale;
    public int lapSegCount;
    public int pathIndex = 0; // current path-follow waypoint index
    private static Vec2 tmpVecB = new Vec2();
    private static Vec2 tmpVecC = new Vec2();
    /**
     * There are eight particle slots. Odd slots follow meshes[3] and even slots follow meshes[4],
     * and each slot's random turn is stored at the same index in skidOffsets.
     */
    private SkidMark[] skidMarks = new SkidMark[8];
    private long[] skidOffsets = new long[8];
    private static Vec3 tmpSkidPos = new Vec3();
    public boolean isSliding;
    public boolean isFast;
    private boolean castsShadow = true;
    private static Vec2 tmpBoxPos;
    /**
     * updatePose fills this group from the track direction at the car. gradient is its vertical
     * component and slopeAngle the matching pitch, and the signed copies flip when the car faces
     * backward.
     */
    public long slopeAngle = 0L;
    public long gradient = 0L;
    public long driftTarget = 0L;
    public long driftOffset = 0L;
    private long airPitch = 0L;
    public long trackMinY = 0L;
    public long signedSlope = 0L;
    public long signedGradient = 0L;
    /**
     * This is the cosine of the signed slope, used to turn ground speed into climb rate. It starts
     * at 1.0 in Q20.
     */
    public long speedFactor = 1048576L;
    /**
     * These fields relate the car's facing to the track direction. dotVal starts at 1.0, which
     * means aligned, and headingError is the signed angle between the two scaled by about 57.3.
     */
    public long headingError = 0L;
    public long crossVal = 0L;
    public long dotVal = 1048576L;
    /**
     * Gravity lowers this every step. While grounded it is raised to at least the ramp climb rate,
     * and stepMotion integrates it into position.y.
     */
    public long verticalSpeed = 0L;
    /**
     * These fields hold the track frame at the car, rewritten by updatePose. offsetB is the
     * normalized forward direction, offsetA is what track.transformPoint returns for it, and
     * offsetC is offsetB's horizontal part, normalized.
     */
    public Vec3 offsetA = new Vec3(0L, 1048576L, 0L);
    public Vec3 offsetB = new Vec3(0L, 0L, -1048576L);
    public Vec2 offsetC = new Vec2(0L, -1048576L);
    /**
     * This is true when the car faces against the track direction (dotVal below 0), whatever the
     * sign of speed.
     */
    public boolean isReversing;
    private static Vec2 tmpDirection;
    /**
     * groundRotation is rebuilt on every pose, and lastGroundRotation is the copy used while
     * airborne.
     */
    private Transform groundRotation = new Transform();
    private Transform lastGroundRotation = new Transform();
    /**
     * These hold the current landing pitch and the pitch it is moving toward; a target of 0 means
     * no bounce is running.
     */
    private long landingPitch;
    private long landingPitchTarget;
    /**
     * This counts how long a steer key has been held. steerIndex turns it into a steerPattern
     * index, and it decays at steerReturnRate once the keys are released.
     */
    private long steerHold = 0L;
    /**
     * These flags detect key edges, so one press of the brake key shifts down only one gear.
     */
    private boolean throttleHeld = false;
    private boolean shiftDownHeld = false;
    /**
     * init creates the chassis, so a car built from a name alone has none and cannot run the
     * physics methods.
     */
    public Vehicle2 body;
    public long steerTarget = 0L;
    private long steerReturnRate;
    public boolean isBraking = false;
    public boolean isHandbrake = false;
    public boolean isGrounded = true;
    private boolean wasGrounded = true;
    /**
     * This holds the config value mv times 10/36, using integer division, so 180 becomes 50.
     */
    public long maxSpeed;
    public long acceleration;
    public long wheelbase;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyDepth;
    public long trackWidth;
    /**
     * The steering angle for each tenth of hold time, indexed through steerIndex.
     */
    private long[] steerPattern = null;
    /**
     * These slip parameters are copied into the chassis once, in init.
     */
    private long slipPerSpeed;
    private long[] slipRecoveryRates;
    private long slipReturnRate;
    private long slipThreshold;
    /**
     * This is a smoothed percentage applied to the AI's top speed. Each getMaxSpeed call moves it
     * an eighth of the way toward that call's goal.
     */
    private int speedScalePct = 100;
    /**
     * This starts true, and getMaxSpeed sets it false once the car is more than a lap away while
     * ahead of the leader on the grid. Nothing in this class sets it back.
     */
    private boolean inLapChase = true;
    private static Vec2 tmpVecE;
    private static Vec2 tmpPush;
    /**
     * Any wall push, lateral clamp or car contact sets this flag. setActive clears it, and on the
     * player car it also vibrates.
     */
    private boolean needsRefresh;
    private Vec2 collisionOffset = new Vec2();
    /**
     * Index 0 is the body, indexes 1 and 2 are the wheels that steer, and 3 and 4 are the wheels
     * that only spin. wheelOffsets uses the same order, with index 0 at the origin.
     */
    public MeshSet[] meshes = new MeshSet[5];
    public Vec3[] wheelOffsets = new Vec3[5];
    /**
     * These fields drive the vertical jitter of the body while off-road: time elapsed, total
     * length, current offset and the alternating sign.
     */
    private long shakeTime;
    private long shakeDuration;
    private long shakeOffset;
    private long shakeSign = 1L;
    public int wheelSpinState = 0;
    private long wheelSpinAngle;
    private long wheelRadius;
    /**
     * These are the taillight offsets from the lightp config entry, left then right.
     */
    public Vec3[] sharedOffsets = new Vec3[2];
    private MeshSet leftTaillight;
    private MeshSet rightTaillight;
    public boolean skidLeft = false;
    public boolean skidRight = false;
    private boolean offRoad = false;
    private Vec3 renderPos = new Vec3();
    private SkidMarkTrail leftTyreMark;
    private SkidMarkTrail rightTyreMark;
    /**
     * This flag makes attachMeshes add the body and wheels to parent only once.
     */
    private boolean meshesAdded;
    private static Vec3 tmpLightPos;
    private static Vec3 tmpShadowPos;
    private static Vec3 tmpLightDir;
    private static Vec2 tmpFacing;
    private static Vec2 tmpToTarget;
    /**
     * State 0 drives toward the look-ahead target, and state 1 is stuck recovery, which backs up
     * on the handbrake.
     */
    public int aiState = 0;
    /**
     * This Q20 multiplier on the AI's top speed comes from setPowerLevel.
     */
    public long powerScale = 1048576L;
    /**
     * This Q20 multiplier on the racing-line offset comes from setLineLevel and ranges from 0 to
     * 1.0 in fifths.
     */
    public long lineScale = 1048576L;
    /**
     * This table holds percentages indexed by power level, from 50 at level 0 to 100 at level 5.
     */
    private static final int[] speedCurveTable;
    /**
     * This is the AI's look-ahead point in world coordinates, with its sideways line offset
     * applied.
     */
    private Vec3 targetPos = new Vec3();
    private long lookAheadDistance = 0L;
    private long trackOffset = 0L;
    private static Vec2 tmpSideOffset;
    /**
     * The stuck check accumulates dt here and compares targetPos with lastPos each time the timer
     * fills.
     */
    private long checkTimer = 0L;
    private Vec3 lastPos = new Vec3();
    private MeshSet shadowMesh;
    private static Transform tmpMatrix;

    static {
        // The static scratch vectors and matrices are shared by every car, so their contents only
        // hold within a single method call.
        new Vec3();
        tmpBoxPos = new Vec2();
        tmpDirection = new Vec2();
        new Transform();
        tmpVecE = new Vec2();
        tmpPush = new Vec2();
        new Vec2();
        new Vec2();
        new Vec2();
        tmpLightPos = new Vec3();
        new Vec3(0L, -2097152L, 0L);
        new Vec3();
        tmpShadowPos = new Vec3();
        tmpLightDir = new Vec3();
        tmpFacing = new Vec2();
        tmpToTarget = new Vec2();
        speedCurveTable = new int[]{50, 60, 70, 80, 90, 100};
        tmpSideOffset = new Vec2();
        tmpMatrix = new Transform();
    }

    /**
     * mode is already PauseMenu.instance when the constructor runs, because field initializers run first, so
     * parent takes that menu's contacts.
     */
    public Car(RoadTrack track, String config, Setup setup, String phys, int controller) {
        this.controller = controller;
        parent = mode.contacts;
        // init has to run after parent is set, because loadMeshes adds the taillight meshes to
        // parent.
        init(track, config, setup, phys);
    }

    /**
     * This builds a display-only car. It loads the body, wheel meshes and offsets but no track,
     * setup, physics, chassis, lights, shadow or tyre marks.
     */
    public Car(String name) {
        parent = mode.contacts;
        loadFromFile(name);
    }

    private void loadFromFile(String name) {
        loadMeshes(new Config(name), null, false);
    }

    private void init(RoadTrack track, String config, Setup setup, String phys) {
        this.track = track;
        this.setup = setup;
        Config cfg = new Config(config);
        // The power model is read first, because the chassis created below needs wheelbase,
        // trackWidth and the slip settings.
        readPowerModel(cfg);
        readWheelDimensions(cfg);
        if (phys != null) {
            loadMeshes(cfg, phys, true);
        } else {
            loadMeshes(cfg, null, true);
        }
        // The chassis starts at the loaded position, facing -1 on the first setFacing axis.
        // Spring and damper values come from the config read by readPowerModel.
        if (body == null) {
            body = new Vehicle2(wheelbase, trackWidth);
            // The chassis works in an (x, -z) plane, so z is negated here and again wherever a
            // chassis delta is applied.
            body.setPosition(position.x, -position.z);
            body.setFacing(-1048576L, 0L);
            body.gainScale = slipPerSpeed;
            body.setTable(slipRecoveryRates);
            body.limitA = slipThreshold;
            body.limitB = slipReturnRate;
        }
    }

    public final void saveState() {
        savedPosition.set(position);
        savedHeading = heading;
    }

    public final void restoreState() {
        position.set(savedPosition);
        heading = savedHeading;
    }

    /**
     * Moves the pose back toward the saved pose. The offset from the saved position is scaled by
     * angle, and the heading change is scaled by factor (Q20). With factor 524288 (0.5), a 10-unit
     * heading change shrinks to 5.
     */
    public final void rewindState(long angle, long factor) {
        position.subtract(savedPosition);
        position.scale(angle);
        position.add(savedPosition);
        heading -= savedHeading;
        heading = heading * factor >> 20;
        heading += savedHeading;
    }

    private void readWheelDimensions(Config cfg) {
        // The config dimensions are divided by 20 to give the physics-scale collision box.
        bodyWidth = cfg.readLong("bw");
        bodyHeight = cfg.readLong("bh");
        bodyDepth = cfg.readLong("be");
        dimensions = new Body2(bodyWidth / 20L, bodyHeight / 20L, bodyDepth / 20L);
    }

    private void readPowerModel(Config cfg) {
        maxSpeed = cfg.readLong("mv") * 10L / 36L;
        acceleration = cfg.readLong("acc");
        wheelbase = cfg.readLong("wb");
        trackWidth = cfg.readLong("tread");
        steerReturnRate = cfg.readLong("tretk");
        steerPattern = cfg.readLongs("td");
        gearCount = cfg.getInt("gearLevel");
        // A gear count of -911 falls back to 6 gears.
        if (gearCount == -911) {
            gearCount = 6;
        }
        slipPerSpeed = cfg.readLong("dsdk");
        slipRecoveryRates = cfg.readLongs("sfk");
        slipReturnRate = cfg.readLong("sfbk");
        slipThreshold = cfg.readLong("sfbd");
    }

    /**
     * This is a linear search over track.sampleDistances starting from the hint seg. If p lies
     * before that boundary, the search restarts at 0. It returns the first index whose boundary is
     * not below p, or 0 if p is past every boundary. For example, with boundaries {0,100,200},
     * p=150 and seg=0, it steps to 1 and then 2 and returns 2.
     */
    public final int findSegment(long p, int seg) {
        long s = track.sampleDistances[seg];
        if (p < s) {
            seg = 0;
            s = track.sampleDistances[0];
        }
        for (int len = track.sampleDistances.length; p > s; s = track.sampleDistances[seg]) {
            seg++;
            if (seg >= len) {
                return 0;
            }
        }
        return seg;
    }

    public final long getBoundary(int i) {
        return track.sampleDistances[i];
    }

    /**
     * This returns the racing-line offset that trackOffsetAt stores at sample boundary i.
     */
    public final long getRenderScale(int i) {
        return track.zoneAngles[i];
    }

    /**
     * The order matters here. The distance projection uses the old waypoint hint, the hint is then
     * updated, and the lateral distance uses the new hint. Physics x and z are swapped and scaled
     * by 20 into world coordinates.
     */
    public final void updateTrackState(long dt) {
        prevTrackDistance = trackDistance;
        trackDistance = track.projectOntoSegment(position.z * 20L, position.x * 20L, waypointIndex);
        waypointIndex = track.findSegment(trackDistance, waypointIndex);
        lateralOffset = track.signedSegmentDistance(position.z * 20L, position.x * 20L, waypointIndex);
        // speed is copied from the chassis here, so stepMotion on the next tick works with this
        // value.
        speed = body.speed;
        leftSurfaceSeg = track.findIndex(track.surface1Points, trackDistance, leftSurfaceSeg);
        rightSurfaceSeg = track.findIndex(track.surface2Points, trackDistance, rightSurfaceSeg);
        leftSurface = track.byteAt(track.surface1Heights, leftSurfaceSeg);
        rightSurface = track.byteAt(track.surface2Heights, rightSurfaceSeg);
        leftLightSeg = track.findIndex(track.lightLine1Points, trackDistance, leftLightSeg);
        leftLight = track.byteAt(track.lightLine1Heights, leftLightSeg);
        rightLightSeg = track.findIndex(track.lightLine2Points, trackDistance, rightLightSeg);
        rightLight = track.byteAt(track.lightLine2Heights, rightLightSeg);
        // The player tracks lap indicator zones, and the AI advances the path index that
        // trackOffsetAt uses as its search hint.
        if (controller == 0) {
            recompute();
        }
        if (controller == 1) {
            pathIndex = findSegment(trackDistance, pathIndex);
        }
    }

    /**
     * This walks backward to the first zone of the current run of equal indicator values, then
     * forward to the zone after it. For example, with a run from 100 to 300 and trackDistance 150,
     * span is 200 and lapScale becomes (50<<20)/200 = 262144, which is 0.25.
     */
    private void recompute() {
        lapSegmentIndex = track.findIndex(track.indicatorPoints, trackDistance, lapSegmentIndex);
        lapSegCount = track.byteAt(track.indicatorHeights, lapSegmentIndex);
        lapScale = 1048576L;
        // A zone value of 0 leaves lapScale at 1.0.
        if (lapSegCount > 0) {
            int start = lapSegmentIndex;
            while (true) {
                // Steps backward with wraparound. When every zone shares lapSegCount, the walk
                // stops after a full turn with end equal to start, which leaves lapScale at 1.0.
                int prev = (start - 1 + track.indicatorPoints.length) % track.indicatorPoints.length;
                if (prev == lapSegmentIndex || track.byteAt(track.indicatorHeights, prev) != lapSegCount) {
                    int end = (lapSegmentIndex + 1) % track.indicatorPoints.length;
                    while (end != start && track.byteAt(track.indicatorHeights, end) == lapSegCount) {
                        end = (end + 1) % track.indicatorPoints.length;
                    }
                    long startDist = track.indicatorPoints[start];
                    long endDist = track.indicatorPoints[end];
                    if (startDist != endDist) {
                        // Distances wrap at trackLength, the lap length. For
                        // example, a run from 900 to 100 on a 1000 lap spans 200.
                        long span = (endDist - startDist + track.trackLength) % track.trackLength;
                        lapScale = ((trackDistance - startDist + track.trackLength) % track.trackLength << 20) / span;
                    }
                    return;
                }
                start = prev;
            }
        }
    }

    /**
     * The AI's wall handling. A sideways offset beyond half the road plus the side strip is
     * snapped back to that line. For example, with roadWidth 100 and sideWidth 10, the limit is
     * 1200 world units.
     */
    private void clampLateral(long dt) {
        long limit = (track.roadWidth / 2L + track.sideWidth) * 20L;
        if (Math.abs(lateralOffset) > limit) {
            needsRefresh = true;
            if (lateralOffset > 0L) {
                lateralOffset = limit;
            } else {
                lateralOffset = -limit;
            }
            Vec3 clamped = track.sideOffsetPoint(trackDistance, -lateralOffset, waypointIndex);
            // sideOffsetPoint returns world coordinates, so the axes are swapped back and divided
            // by 20.
            position.x = clamped.z / 20L;
            position.z = clamped.x / 20L;
            syncChassis();
            // Each clamp passes 1024*dt to the chassis's dampSpeed.
            body.dampSpeed(1024L * dt);
        }
    }

    /**
     * This picks two corners of the body on the side the car leans toward, rotates them by the
     * facing relative to the track, adds the lateral offset, and measures how far each lies past
     * the edge. The corner furthest out sets push. For example, with halfWidth 60 and a corner at
     * 80, the ratio is 0.75 and push = -80*0.25 = -20.
     */
    private void applyTrackEdgeForce() {
        // The corner side flips when reversing, because the corners are given in the car's own
        // frame.
        if (lateralOffset > 0L && !isReversing || lateralOffset < 0L && isReversing) {
            tmpVecB.setXY(bodyWidth / 2L / 20L, -bodyHeight / 20L);
            tmpVecC.setXY(bodyWidth / 2L / 20L, bodyDepth / 20L);
        } else {
            tmpVecB.setXY(-bodyWidth / 2L / 20L, -bodyHeight / 20L);
            tmpVecC.setXY(-bodyWidth / 2L / 20L, bodyDepth / 20L);
        }
        tmpVecB.rotateBy(dotVal, crossVal);
        tmpVecC.rotateBy(dotVal, crossVal);
        // The lateral offset is converted to physics scale to match the corners and halfWidth.
        long offsetA2 = lateralOffset / 20L;
        long offsetB2 = lateralOffset / 20L;
        long cornerA = offsetA2 + tmpVecB.x;
        long cornerB = offsetB2 + tmpVecC.x;
        long halfWidth = track.roadWidth / 2L + track.sideWidth;
        long ratioA = halfWidth * 1048576L / Math.abs(cornerA);
        long ratioB = halfWidth * 1048576L / Math.abs(cornerB);
        long push = 0L;
        boolean cornerAHit = false;
        // Only the smaller ratio, the corner further past the edge, produces a push. When the two
        // ratios are equal, push stays 0.
        if (ratioA < ratioB && ratioA < 1048576L) {
            push = -cornerA * (1048576L - ratioA) >> 20;
            cornerAHit = true;
        }
        if (ratioB < ratioA && ratioB < 1048576L) {
            push = -cornerB * (1048576L - ratioB) >> 20;
            cornerAHit = false;
        }
        if (push != 0L) {
            needsRefresh = true;
            // offsetC scaled by push is added to the position, with its 2D y mapped onto -z, and
            // the same vector is passed to applyImpulse.
            tmpPush.copyFrom(offsetC);
            tmpPush.scale(push);
            position.x += tmpPush.x;
            position.z -= tmpPush.y;
            applyImpulse(tmpPush, 128);
            if (cornerAHit) {
                // The heading correction grows with speed. For example, a speed of 7500000 gives
                // 100000*146408>>20 = 13962, and it is negated when the car is on the positive
                // side.
                long turn = Math.abs(speed) / 75L * 146408L >> 20;
                if (lateralOffset > 0L) {
                    turn = -turn;
                }
                heading += turn;
            }
            syncChassis();
            // Blend the velocity a sixth of the way toward the heading.
            tmpVecE.copyFrom(body.target);
            tmpVecE.subtract(body.offsetC);
            tmpVecE.scale(174762L);
            tmpVecE.add(body.offsetC);
            body.apply(tmpVecE);
        }
    }

    /**
     * Empty slots get a new particle for the current surface when the matching scene flag is on.
     * Surface 0 creates none, but existing particles keep updating until they expire.
     */
    private void updateSkidMarks(int surface) {
        for (int slot = 0; slot < skidMarks.length; slot++) {
            if (skidMarks[slot] == null) {
                if (surface == 1 && SceneState.snowEnabled) {
                    skidMarks[slot] = SkidMark.createSmoke(super.position);
                }
                if (surface == 2 && SceneState.dirtEnabled) {
                    skidMarks[slot] = SkidMark.createDirt(super.position);
                }
                if (surface == 3 && SceneState.sandEnabled) {
                    skidMarks[slot] = SkidMark.createDust(super.position);
                }
                if (surface == 9 && SceneState.fogEnabled) {
                    skidMarks[slot] = SkidMark.createDust(super.position);
                }
            }
            SkidMark mark;
            if ((mark = skidMarks[slot]) != null) {
                // Expired marks are released, which frees the slot for a new one next
                // frame.
                if (mark.expired) {
                    skidMarks[slot] = null;
                } else {
                    // On a mark's first frame, it gets a random lifetime between 0.25 and 0.5 and
                    // a turn between -5 and +4 degrees.
                    if (mark.age == 0L) {
                        mark.lifetime = 524288L * (5 + FixedMath.random(5)) / 10L;
                        skidOffsets[slot] = (FixedMath.random(10) - 5) * 1048576L;
                    }
                    // The offset uses the chassis offsetC mapped to world axes and lifted 0.25.
                    // Its scale grows with age, from 20.0 at age 0 to 100.0 at age 0.5, so puffs
                    // spread further as they age.
                    tmpSkidPos.set(body.offsetC.y, 262144L, -body.offsetC.x);
                    tmpSkidPos.scale(20971520L + 83886080L * mark.age / 524288L);
                    tmpSkidPos.rotateY(skidOffsets[slot]);
                    if ((slot & 1) == 1) {
                        mark.position.set(meshes[3].position);
                    } else {
                        mark.position.set(meshes[4].position);
                    }
                    mark.position.add(tmpSkidPos);
                }
            }
        }
    }

    /**
     * This runs for the player only. It chooses the surface under the car for particles, and while
     * airborne it passes 0, so no new particles start.
     */
    private void updateTrailEffects(long dt) {
        // Any chassis regime other than 1 counts as sliding, and speeds above 15.0 in Q20 count as
        // fast.
        isSliding = body.regime != 1;
        isFast = Math.abs(speed) > 15728640L;
        int surface = 0;
        if (isGrounded) {
            if (lateralOffset < 0L) {
                surface = leftSurface;
            } else {
                surface = rightSurface;
            }
            // On a side without surface data, going off-road or sliding still raises particles
            // through surface 9.
            if (surface <= 0) {
                if (offRoad) {
                    surface = 9;
                }
                if (isSliding) {
                    surface = 9;
                }
            }
        }
        updateSkidMarks(surface);
    }

    private void stepAnimationGuard() {
        if (!SceneState.blackCarsEnabled) {
            return;
        }
        int light;
        if (lateralOffset < 0L) {
            light = leftLight;
        } else {
            light = rightLight;
        }
        // Toggles the body texture with the lighting zone of the current side. castsShadow also
        // decides whether the shadow is drawn.
        if (light <= 0) {
            castsShadow = true;
            meshes[0].setTexture(0);
            return;
        }
        castsShadow = false;
        meshes[0].setTexture(1);
    }

    /**
     * Each step saves the pose, turns the traction-limited speed change into an acceleration,
     * applies gravity to the height, and then runs one chassis step for the current mode. That
     * step's planar delta is added to the position, and the heading is read back.
     */
    public final void stepMotion(long dt) {
        // Reverse speed is floored at -13.0 in Q20, using the speed copied on the previous tick.
        if (speed < -13631488L) {
            body.speed = -13631488L;
        }
        // A frozen car coasts to a stop. Below 1.0 the chassis is reset and the car does not move
        // this step; above it, the speed is damped by 8*dt.
        if (isFrozen) {
            if (Math.abs(speed) < 1048576L) {
                body.reset();
                return;
            }
            body.dampSpeed(8L * dt);
        }
        // The pose is saved before any movement, so applyCollision can rewind toward it.
        saveState();
        correctReverseSteer();
        long speedDelta = 0L;
        long steer = 0L;
        // Throttle and steering act only if the car was grounded last pose. In the air, speedDelta
        // and steer stay 0.
        if (wasGrounded) {
            if (isHandbrake) {
                // The handbrake starts from 0 or the current reverse speed and applies a negative
                // force, so holding the brake near a standstill builds reverse speed.
                long min = Math.min(speed, 0L);
                speedDelta = limitTraction(min, -dt) - min;
                steer = steerTarget;
            } else if (isBraking) {
                long max = Math.max(speed, 0L);
                // Braking applies eight times the force, and the resulting change is halved.
                speedDelta = (limitTraction(max, -8L * dt) - max) / 2L;
                steer = steerTarget;
            } else {
                long max = Math.max(speed, 0L);
                speedDelta = limitTraction(max, dt) - max;
                if (controller == 0) {
                    if (currentGear == 1) {
                        // On the player car, first gear doubles the speed gain and second
                        // multiplies it by 1.5, so a gain of 10 becomes 20 or 15.
                        speedDelta = speedDelta * 4L / 2L;
                    }
                    if (currentGear == 2) {
                        speedDelta = speedDelta * 3L / 2L;
                    }
                }
                steer = steerTarget;
            }
        }
        // The per-step change becomes a Q20 rate. A change of 1000 over dt 0.5 (524288) gives
        // 2000.
        long accel = speedDelta * 1048576L / dt;
        if (!raceStarted) {
            accel = 0L;
            steer = 0L;
        }
        if (!isGrounded) {
            // Gravity is 9.8 per unit of dt, and in the air it is further scaled by the menu's
            // gravityScale.
            verticalSpeed -= dt * 98L / 10L * mode.gravityScale >> 20;
        } else {
            verticalSpeed -= dt * 98L / 10L;
        }
        position.y += verticalSpeed * dt >> 20;
        if (!isGrounded) {
            // Airborne, the chassis runs its air step, the delta comes from pickSecondary, and
            // airPitch accumulates the chassis's scaled(dt). The method then returns before any
            // ground step.
            body.stepAirborne(dt);
            Vec2 delta = body.pickSecondary();
            position.x += delta.x;
            position.z += -delta.y;
            readHeadingFromChassis();
            long pitchStep = body.scaled(dt);
            airPitch += pitchStep;
            return;
        }
        if (isHandbrake) {
            body.stepPhysics(accel, steer, dt);
            Vec2 delta = body.pickPrimary();
            position.x += delta.x;
            position.z += -delta.y;
            readHeadingFromChassis();
            return;
        }
        if (isBraking) {
            body.stepBraking(accel, steer, dt);
            Vec2 delta = body.pickTertiary();
            position.x += delta.x;
            position.z += -delta.y;
            readHeadingFromChassis();
            return;
        }
        // The player uses stepPhysics and the AI uses stepSteer. The braking and handbrake paths
        // above are the same for both.
        if (controller == 0) {
            body.stepPhysics(accel, steer, dt);
        } else {
            body.stepSteer(accel, steer, dt);
        }
        Vec2 delta = body.pickPrimary();
        position.x += delta.x;
        position.z += -delta.y;
        readHeadingFromChassis();
    }

    /**
     * When the car faces against the track, a steering target that points the wrong way for the
     * sign of crossVal and speed is replaced by full lock of 10.0 in the other direction.
     */
    public final void correctReverseSteer() {
        if (isReversing) {
            if (crossVal > 0L) {
                if (speed > 0L && steerTarget < 0L) {
                    steerTarget = 10485760L;
                }
                if (speed < 0L && steerTarget > 0L) {
                    steerTarget = -10485760L;
                }
            }
            if (crossVal < 0L) {
                if (speed > 0L && steerTarget > 0L) {
                    steerTarget = -10485760L;
                }
                if (speed < 0L && steerTarget < 0L) {
                    steerTarget = 10485760L;
                }
            }
        }
    }

    /**
     * The marker's world pose is converted to physics space, swapping x and z and dividing by 20.
     * The pose is then saved and pushed to the chassis, the collision box and the track state,
     * with a dt of 0.
     */
    public final void placeOnGrid(Body marker) {
        position.set(marker.position.z / 20L, marker.position.y / 20L, marker.position.x / 20L);
        heading = -(FixedMath.atan2(marker.posB.x, marker.posB.z) - 1647099L);
        saveState();
        syncChassis();
        updateCollisionBox();
        updateTrackState(0L);
    }

    /**
     * The facing is rebuilt from a unit vector rotated by minus (heading times about 57.3 plus
     * 90.0). readHeadingFromChassis inverts this.
     */
    private void syncChassis() {
        body.setPosition(position.x, -position.z);
        body.setFacing(-1048576L, 0L);
        body.target.rotate(-((heading * 60078991L >> 20) + 94371840L));
    }

    private void readHeadingFromChassis() {
        heading = -(FixedMath.atan2(-body.target.y, body.target.x) - FixedMath.atan2(1L, 0L));
    }

    /**
     * The box uses the same (x, -z) plane as the chassis and the negated heading scaled by about
     * 57.3.
     */
    private void updateCollisionBox() {
        tmpBoxPos.setXY(position.x, -position.z);
        long degrees = heading * 60078991L >> 20;
        dimensions.setPosition(tmpBoxPos, -degrees);
    }

    /**
     * The box is placed in the solver on every tick, and onEnd later asks the solver whether it
     * touched anything.
     */
    public final void registerCollision(long dt) {
        updateCollisionBox();
        ContactSolver solver;
        solver = mode.solver;
        solver.addSlot(dimensions);
    }

    /**
     * This builds the track frame, compares it with the car's facing, decides whether the car is
     * grounded, and clamps the height. It then writes the world pose, computes the off-road tilt
     * and drop, builds the rotation for ground or air, and updates the meshes.
     */
    public final void updatePose(long dt) {
        // The forward direction is sampled from track.offsetPosition at a distance of
        // body.maxForce times 20 and then normalized.
        offsetB.set(track.offsetPosition(trackDistance, waypointIndex, body.maxForce * 20L));
        offsetB.normalize();
        offsetA.set(track.transformPoint(offsetB));
        tmpDirection.setXY(super.posB.x, super.posB.z);
        offsetC.setXY(offsetB.x, offsetB.z);
        offsetC.normalize();
        dotVal = tmpDirection.dot(offsetC);
        headingError = 0L;
        if (dotVal < 1048576L) {
            // When dotVal is 1.0 or more, headingError stays 0, which keeps acos within its range.
            headingError = FixedMath.acos(dotVal) * 60078991L >> 20;
        }
        crossVal = tmpDirection.cross(offsetC);
        if (crossVal < 0L) {
            headingError = -headingError;
        }
        isReversing = dotVal < 0L;
        gradient = offsetB.y;
        // This subtracts acos of the vertical component from about 1.5708 in Q20, so on a level
        // track the two terms cancel and slopeAngle is 0.
        slopeAngle = 1647099L - FixedMath.acos(gradient);
        signedSlope = isReversing ? -slopeAngle : slopeAngle;
        signedGradient = isReversing ? -gradient : gradient;
        speedFactor = FixedMath.cos(signedSlope);
        trackMinY = track.positionOnTrack(trackDistance, waypointIndex).y / 20L;
        // With stickyGrip, a grounded car stays grounded up to 0.5 above the track, but an
        // airborne car must drop to the track to land. Without it, the car always counts as
        // grounded.
        if (mode.stickyGrip) {
            if (isGrounded) {
                isGrounded = position.y <= trackMinY + 524288L;
            } else {
                isGrounded = position.y <= trackMinY;
            }
        } else {
            isGrounded = true;
        }
        if (isGrounded) {
            if (speedFactor != 0L) {
                // The climb rate is speed times gradient divided by the cosine. For example, speed
                // 10.0 on a gradient of 0.1 with a cosine near 1.0 gives about 1.0. Taking the max
                // keeps the car on rising ground.
                long lift = speed * signedGradient / speedFactor;
                verticalSpeed = Math.max(verticalSpeed, lift);
            }
            if (!wasGrounded) {
                startLandingBounce(dt);
            }
        } else if (wasGrounded) {
            // On leaving the ground, airPitch restarts from 0 and the chassis receives the current
            // slope cosine.
            airPitch = 0L;
            body.setRate(speedFactor);
        }
        wasGrounded = isGrounded;
        // The car is never placed below the track surface.
        position.y = Math.max(trackMinY, position.y);
        // The height change since the saved pose is passed to the chassis's dampSpeed.
        body.dampSpeed(position.y - savedPosition.y);
        super.position.x = position.z * 20L;
        super.position.y = position.y * 20L;
        super.position.z = position.x * 20L;
        setRotation(0L, heading, -body.bodyRoll);
        offRoad = false;
        driftOffset = 0L;
        driftTarget = 0L;
        skidLeft = false;
        skidRight = false;
        long offset;
        // Past half the road width, the car is off-road. It is slowed above the edge speed limit,
        // lowered by sideSlope for each unit of overshoot, and tilted. The skid side is swapped
        // when reversing.
        if (Math.abs(offset = lateralOffset / 20L) > track.roadWidth / 2L) {
            if (speed > track.sideAttMin) {
                body.dampSpeed(track.sideAtt * dt >> 20);
            }
            offRoad = true;
            // As an example, with roadWidth 100, an offset of 70 and sideSlope 0.5 (524288),
            // driftOffset is (70-50)*0.5 = 10.
            driftOffset = (Math.abs(offset) - track.roadWidth / 2L) * track.sideSlope >> 20;
            if (!isReversing) {
                if (offset < 0L) {
                    driftTarget = -track.sideAngle;
                    skidLeft = true;
                } else {
                    driftTarget = track.sideAngle;
                    skidRight = true;
                }
            } else if (offset < 0L) {
                driftTarget = -track.sideAngle;
                skidRight = true;
            } else {
                driftTarget = track.sideAngle;
                skidLeft = true;
            }
        }
        // The ground tilt has to be rebuilt before either rotation method uses it.
        updateGroundRotation(dt);
        if (isGrounded) {
            applyGroundedRotation(dt);
            wheelSpinState = 0;
        } else {
            applyAirborneRotation(dt);
            wheelSpinState = 1;
        }
        updateAnimation(dt);
    }

    /**
     * The slope tilt turns about offsetB × offsetA, and the side tilt turns about offsetB. Angles
     * below 18301 (about 0.0175 in Q20) are skipped.
     */
    public final void updateGroundRotation(long dt) {
        groundRotation.setIdentity();
        Vec3 axis = offsetB.cross(offsetA);
        if (Math.abs(slopeAngle) > 18301L) {
            groundRotation.rotateAxis(-slopeAngle, axis.x, axis.y, axis.z);
        }
        if (Math.abs(driftTarget) > 18301L) {
            groundRotation.rotateAxis(driftTarget, offsetB.x, offsetB.y, offsetB.z);
        }
        // The last grounded tilt is kept in lastGroundRotation, so the car keeps it while airborne.
        if (isGrounded) {
            lastGroundRotation.copyFrom(groundRotation);
        }
    }

    /**
     * The rotation is composed as roll, then the landing bounce pitch, then yaw plus about 1.5708,
     * then the ground tilt.
     */
    public final void applyGroundedRotation(long dt) {
        super.owner.setIdentity();
        if (Math.abs(roll) > 18301L) {
            super.owner.rotateZ(roll);
        }
        stepLandingBounce(dt);
        super.owner.rotateX(-landingPitch);
        super.owner.rotateY(yaw + 1647099L);
        super.owner.multiplyBy(groundRotation);
    }

    /**
     * In the air, airPitch replaces roll and the bounce, and the last grounded tilt stands in for
     * the current one.
     */
    public final void applyAirborneRotation(long dt) {
        super.owner.setIdentity();
        super.owner.rotateX(airPitch);
        super.owner.rotateY(yaw + 1647099L);
        super.owner.multiplyBy(lastGroundRotation);
    }

    private void startLandingBounce(long dt) {
        // On landing, the car starts from a fixed pitch on the side it was tilted, aiming for the
        // opposite pitch.
        landingPitch = super.owner.m12 > 0L ? 137258L : -137258L;
        landingPitchTarget = -landingPitch;
    }

    private void stepLandingBounce(long dt) {
        if (landingPitchTarget != 0L) {
            // Moves 16 times the remaining pitch per second, scaled by dt.
            long step = ((landingPitchTarget - landingPitch) * 16777216L >> 20) * dt >> 20;
            landingPitch += step;
            // Once settled, bounce back with a smaller opposite pitch.
            if (Math.abs(landingPitchTarget - landingPitch) < 18301L) {
                landingPitch = landingPitchTarget;
                // Each rebound is 0.8 of the previous one with its sign flipped. Integer rounding
                // finally drives the target to 0, which ends the bounce.
                landingPitchTarget = -(landingPitchTarget * 838860L >> 20);
            }
        }
    }

    /**
     * This clamps steerHold so the index stays inside the table and returns hold time in tenths.
     * For a table of length 5, max is 524287, which gives index 4.
     */
    public final int steerIndex(long[] table) {
        long max = table.length * 1048576L / 10L - 1L;
        if (steerHold > max) {
            steerHold = max;
        }
        return (int) (steerHold * 10L >> 20);
    }

    /**
     * Bit 0x2000 brakes and, in manual mode, shifts down once per press. Bit 0x1000 turns
     * automatic shifting back on. Bits 0x4000 and 0x8000 steer positive and negative.
     */
    public final void handleInput(int keys, long dt) {
        if (isFrozen) {
            isBraking = true;
            isHandbrake = false;
            return;
        }
        if (transmissionType == 1) {
            if ((keys & 0x2000) != 0) {
                autoShift = false;
                if (!shiftDownHeld) {
                    shiftDownHeld = true;
                    currentGear = Math.max(1, currentGear - 1);
                }
                isBraking = true;
                // At speed 1.0 or below, the brake becomes a handbrake, which stepMotion uses to
                // build reverse speed.
                if (speed <= 1048576L) {
                    isHandbrake = true;
                }
            } else {
                shiftDownHeld = false;
                isBraking = false;
                isHandbrake = false;
            }
            if ((keys & 0x1000) != 0) {
                autoShift = true;
                if (!throttleHeld) {
                    throttleHeld = true;
                }
            } else {
                throttleHeld = false;
            }
            if (autoShift) {
                // The automatic gear is proportional to speed. With 6 gears at half of maxSpeed,
                // it gives 6*0.5+1 = 4.
                currentGear = (int) (gearCount * speed / maxSpeed) + 1;
                currentGear = Math.max(currentGear, 1);
                currentGear = Math.min(currentGear, gearCount);
            }
        } else {
            if ((keys & 0x2000) != 0) {
                isBraking = true;
                if (speed <= 1048576L) {
                    isHandbrake = true;
                }
            } else {
                isBraking = false;
                isHandbrake = false;
            }
            currentGear = (int) (gearCount * speed / maxSpeed) + 1;
            currentGear = Math.max(currentGear, 1);
            currentGear = Math.min(currentGear, gearCount);
        }
        long[] pattern = steerPattern;
        if ((keys & 0x4000) != 0) {
            steerHold += dt;
            steerTarget = pattern[steerIndex(pattern)];
            return;
        }
        if ((keys & 0x8000) != 0) {
            steerHold += dt;
            steerTarget = -pattern[steerIndex(pattern)];
            return;
        }
        // When the keys are released, the hold time decays. At 0 the steering centres; otherwise
        // the target keeps its sign and follows the pattern at the shorter hold.
        steerHold -= dt * steerReturnRate >> 20;
        steerHold = Math.max(steerHold, 0L);
        if (steerHold == 0L) {
            steerTarget = 0L;
            return;
        }
        if (steerTarget > 0L) {
            steerTarget = pattern[steerIndex(pattern)];
            return;
        }
        steerTarget = -pattern[steerIndex(pattern)];
    }

    /**
     * The player gets maxSpeed directly. The AI's top speed depends on its grid gap to the leader
     * and the total race distance between them. For example, a gap of 2 at more than 4000 apart
     * aims for 100+60/2 = 130%. A gap of 0 leaves the goal at 100.
     */
    public final long getMaxSpeed() {
        if (controller == 0) {
            return maxSpeed;
        }
        int pct = 100;
        int gap = gridPosition - mode.leader.gridPosition;
        long distance = Math.abs(mode.leader.trackDistance + mode.leader.lapNumber * track.trackLength - (trackDistance + lapNumber * track.trackLength));
        if (gap > 0 || gap < 0 && inLapChase) {
            if (distance > track.trackLength && gap < 0) {
                inLapChase = false;
            } else if (distance > 4194304000L) {
                pct = 100 + 60 / gap;
            } else if (distance > 1048576000L) {
                pct = 100 + 30 / gap;
            } else {
                pct = 100 + 15 / gap;
            }
        }
        if (!inLapChase) {
            if (gap > 0) {
                pct += 60;
            } else if (distance < 1048576000L) {
                pct += 30;
            } else if (distance < 4194304000L) {
                pct += 15;
            }
        }
        // The smoothing uses integer division. Going from 100 toward 130 moves to 103, and any
        // difference under 8 never closes.
        speedScalePct += (pct - speedScalePct) / 8;
        long scaled = powerScale * this.maxSpeed >> 20;
        return scaled * speedScalePct / 100L;
    }

    /**
     * The force is scaled by a constant divided by the config acceleration. The result is capped
     * by getMaxSpeed, which manual mode cuts to the gear's share (60 in gear 3 of 6 gives 30).
     * There is no lower cap.
     */
    public final long limitTraction(long current, long force) {
        long rate = 30541989543936L / acceleration;
        long next = current + (rate * force >> 20);
        long cap = getMaxSpeed();
        if (transmissionType == 1 && !autoShift) {
            cap = cap * currentGear / gearCount;
        }
        if (next > cap) {
            next = cap;
        }
        return next;
    }

    /**
     * This asks the solver for a contact on the box this car registered earlier and applies the
     * response if there is one.
     */
    public final void onEnd(long dt) {
        ContactSolver solver = mode.solver;
        ContactSolver.Contact contact;
        if ((contact = solver.findEntry(dimensions)) != null) {
            applyCollision(contact, dt);
        }
    }

    /**
     * The car rewinds toward the saved pose by the contact time. Only the part of the attempted
     * move along the contact surface is kept, the car is nudged an eighth of a unit along the
     * contact offset, an impulse of 512 is applied, and the chassis and box are resynced.
     */
    private void applyCollision(ContactSolver.Contact contact, long dt) {
        needsRefresh = true;
        collisionOffset.setXY(position.x, -position.z);
        dimensions.restoreState();
        rewindState(contact.time, contact.time);
        collisionOffset.x -= position.x;
        collisionOffset.y += position.z;
        // collisionOffset holds the move that the rewind undid, in the chassis plane. Projecting
        // it onto the perpendicular of the contact offset keeps only the sliding part.
        collisionOffset.copyFrom(collisionOffset.project(contact.offset.perpendicular()));
        position.x += collisionOffset.x;
        position.z -= collisionOffset.y;
        tmpPush.copyFrom(contact.offset);
        tmpPush.setLength(1048576L);
        position.x += tmpPush.x / 8L;
        position.z -= tmpPush.y / 8L;
        applyImpulse(tmpPush, 512);
        syncChassis();
        updateCollisionBox();
    }

    private void applyImpulse(Vec2 push, int strength) {
        // The chassis receives -strength times the dot product of push with its offsetC, so a
        // larger strength and closer alignment give a larger value.
        long impulse = -strength * push.dot(body.offsetC);
        body.dampSpeed(impulse);
    }

    /**
     * This optionally restores the saved pose, vibrates the player car after any contact, rebuilds
     * the pose, runs the player's trail effects, and updates the body texture.
     */
    public final void setActive(long dt, boolean restore) {
        if (restore) {
            restoreState();
            syncChassis();
            updateCollisionBox();
        }
        if (needsRefresh) {
            if (controller == 0) {
                GameScreen.vibrate(100);
            }
            needsRefresh = false;
        }
        updatePose(dt);
        if (controller == 0) {
            updateTrailEffects(dt);
        }
        stepAnimationGuard();
    }

    /**
     * The player car is hidden in camera mode 1. Other cars show only while trackDistance lies
     * inside the menu's range window.
     */
    public final void updateVisibility(CameraPose camera, long dt) {
        if (controller == 0 && camera.mode == 1) {
            super.visible = false;
            return;
        }
        PauseMenu menu = PauseMenu.instance;
        if (track.isInRange(trackDistance, menu.rangeStart) && track.isInRange(menu.rangeEnd, trackDistance)) {
            super.visible = true;
            return;
        }
        super.visible = false;
    }

    /**
     * A full load adds the taillights (when enabled) to parent, prepares the shadow and the tyre
     * mark trails, and then always loads the body, the four wheels and their offsets. Body and
     * wheels are attached later, by attachMeshes.
     */
    private void loadMeshes(Config cfg, String phys, boolean isFull) {
        if (isFull) {
            if (SceneState.carLightsEnabled) {
                long[] lightPositions = cfg.readLongs("lightp");
                // lightp holds six numbers: the left light's x, y and z, then the right light's.
                sharedOffsets[0] = new Vec3(lightPositions[0], lightPositions[1], lightPositions[2]);
                sharedOffsets[1] = new Vec3(lightPositions[3], lightPositions[4], lightPositions[5]);
                leftTaillight = new MeshSet(cfg.getString("taillightmod"), cfg.getString("taillighttex"));
                leftTaillight.context = new Transform();
                leftTaillight.setBlendMode(2);
                leftTaillight.renderFlags = 272;
                parent.addSlot(leftTaillight);
                rightTaillight = new MeshSet(cfg.getString("taillightmod"), cfg.getString("taillighttex"));
                rightTaillight.context = new Transform();
                rightTaillight.setBlendMode(2);
                rightTaillight.renderFlags = 272;
                parent.addSlot(rightTaillight);
            }
            setShadow(cfg.getString("shadowmod"), cfg.getString("shadowtex"));
            if (SceneState.carTextsEnabled && cfg.getString("tyretex") != null) {
                leftTyreMark = new SkidMarkTrail("/effects", 224, 224, 32, 32);
                rightTyreMark = new SkidMarkTrail("/effects", 224, 224, 32, 32);
            }
        }
        wheelRadius = cfg.readLong("whr");
        meshes[0] = new MeshSet(cfg.getString("bodymod"), cfg.getString("bodytxt"));
        meshes[0].renderFlags = 16;
        for (int wheel = 1; wheel <= 4; wheel++) {
            meshes[wheel] = new MeshSet(cfg.getString("wheelmod"), cfg.getString("wheeltxt"));
            meshes[wheel].renderFlags = 16;
        }
        for (int index = 0; index < 5; index++) {
            meshes[index].context = new Transform();
        }
        wheelOffsets[0] = new Vec3(0L, 0L, 0L);
        long[] frontLeft = cfg.readLongs("whfl");
        long[] frontRight = cfg.readLongs("whfr");
        long[] rearLeft = cfg.readLongs("whrl");
        long[] rearRight = cfg.readLongs("whrr");
        wheelOffsets[1] = new Vec3(frontLeft[0], frontLeft[1], frontLeft[2]);
        wheelOffsets[2] = new Vec3(frontRight[0], frontRight[1], frontRight[2]);
        wheelOffsets[3] = new Vec3(rearLeft[0], rearLeft[1], rearLeft[2]);
        wheelOffsets[4] = new Vec3(rearRight[0], rearRight[1], rearRight[2]);
    }

    /**
     * This runs from updateAnimation on each frame and adds the four wheels and then the body only
     * the first time.
     */
    private void attachMeshes() {
        if (parent != null && !meshesAdded) {
            for (int wheel = 1; wheel <= 4; wheel++) {
                parent.addSlot(meshes[wheel]);
            }
            parent.addSlot(meshes[0]);
            meshesAdded = true;
        }
    }

    /**
     * Every frame starts with lights off and the shadow removed. The states below switch back on
     * whatever applies.
     */
    public final void updateAnimation(long dt) {
        attachMeshes();
        for (int index = 0; index < meshes.length; index++) {
            meshes[index].enabled = super.visible;
        }
        if (leftTaillight != null) {
            leftTaillight.enabled = false;
        }
        if (rightTaillight != null) {
            rightTaillight.enabled = false;
        }
        detachShadow();
        if (!super.visible) {
            return;
        }
        renderPos.set(super.position);
        // The body is raised or lowered by driftOffset only while grounded.
        if (wheelSpinState == 0) {
            renderPos.y += driftOffset * 20L;
        }
        switch (wheelSpinState) {
            case 0:
                // Off-road, a shake of length 0.1 (104857) restarts every frame, so it lasts while
                // the car stays off the road.
                if (offRoad) {
                    shakeTime = 0L;
                    shakeDuration = 104857L;
                }
                // falls through
            case 1:
                updateWheels(dt);
                updateLights(dt);
                break;
            // State 2 updates only the wheels, with no lights, tyre marks or shadow.
            case 2:
                updateWheels(dt);
                return;
            default:
                break;
        }
    }

    private void updateLights(long dt) {
        // Each taillight sits at its offset rotated by the body rotation and shares that rotation.
        if (isBraking || isHandbrake) {
            if (leftTaillight != null) {
                tmpLightPos.set(sharedOffsets[0]);
                super.owner.transformVector(tmpLightPos);
                leftTaillight.position.set(renderPos);
                leftTaillight.position.add(tmpLightPos);
                leftTaillight.context = super.owner;
                leftTaillight.enabled = true;
            }
            if (rightTaillight != null) {
                tmpLightPos.set(sharedOffsets[1]);
                super.owner.transformVector(tmpLightPos);
                rightTaillight.position.set(renderPos);
                rightTaillight.position.add(tmpLightPos);
                rightTaillight.context = super.owner;
                rightTaillight.enabled = true;
            }
        }

        if (SceneState.carTextsEnabled && isGrounded) {
            // Hard braking at speed, or lost grip, leaves rubber.
            boolean skidding = isBraking && isFast || isSliding;
            // Each wheel also marks while its side is past the road edge.
            boolean markLeft = skidding | skidLeft;
            boolean markRight = skidding | skidRight;
            if (markLeft && leftTyreMark != null) {
                leftTyreMark.addMark(meshes[1].position, super.posB, 4194304L, parent);
            }
            if (markRight && rightTyreMark != null) {
                rightTyreMark.addMark(meshes[2].position, super.posB, 4194304L, parent);
            }
        }

        if (SceneState.carShadowsEnabled && castsShadow) {
            attachShadow();
            // The shadow is placed at track height plus driftOffset, under the car's world x and
            // z.
            long groundY = trackMinY + driftOffset;
            tmpShadowPos.set(super.position.x, groundY * 20L, super.position.z);
            tmpLightDir.set(SceneState.lightDirX, SceneState.lightDirY, SceneState.lightDirZ);
            updateShadow(tmpShadowPos, super.position, tmpLightDir, super.owner, groundRotation);
        }
    }

    /**
     * The per-frame wheel turn is -8*steerTarget*dt, clamped to ±50.0 and scaled by 18301. For
     * example, steerTarget 10.0 with dt 1/60 gives about -1.33, then about -24400.
     */
    private void updateWheels(long dt) {
        long turn;
        if ((turn = -8L * steerTarget * dt >> 20) > 52428800L) {
            turn = 52428800L;
        }
        if (turn < -52428800L) {
            turn = -52428800L;
        }
        long steerAngle = turn * 18301L >> 20;
        // The spin per frame is speed divided by wheel radius in Q20, accumulated in
        // wheelSpinAngle.
        long spin = (speed << 20) / wheelRadius;
        if (shakeTime < shakeDuration) {
            shakeTime += dt;
            // The sign alternates each frame, so at constant speed the offset swings between 0 and
            // |speed|/75, for example 5, 0, 5, 0.
            long amplitude = Math.abs(speed) / 75L;
            shakeOffset += shakeSign * amplitude;
            shakeSign = -shakeSign;
        } else {
            shakeOffset = 0L;
        }
        meshes[0].context.copyFrom(super.owner);
        meshes[0].position.set(renderPos);
        meshes[0].position.y += shakeOffset;
        wheelSpinAngle += spin;
        // Wheels 3 and 4 only spin, and 4 is turned 180 degrees for the other side. Wheels 1 and 2
        // copy them and add the steering angle.
        meshes[3].context.setIdentity();
        meshes[3].context.rotateX(-wheelSpinAngle);
        meshes[4].context.setIdentity();
        meshes[4].context.rotateY180();
        meshes[4].context.rotateX(-wheelSpinAngle);
        meshes[1].context.copyFrom(meshes[3].context);
        meshes[1].context.rotateY(steerAngle);
        meshes[2].context.copyFrom(meshes[4].context);
        meshes[2].context.rotateY(steerAngle);
        // Each wheel sits at its offset rotated by the body rotation, and its own rotation is then
        // combined with the body's.
        for (int wheel = 1; wheel <= 4; wheel++) {
            tmpLightPos.set(wheelOffsets[wheel]);
            super.owner.transformVector(tmpLightPos);
            meshes[wheel].position.set(renderPos);
            meshes[wheel].position.add(tmpLightPos);
            meshes[wheel].context.multiplyBy(super.owner);
        }
    }

    public final void onTick(long dt) {
        switch (controller) {
            case 0:
                stepPlayer(dt);
                return;
            case 1:
                stepAi(dt);
                break;
            default:
                break;
        }
    }

    /**
     * registerCollision runs last, so the registered box reflects the pose after the edge push.
     */
    public final void stepPlayer(long dt) {
        handleInput(setup.keyState, dt);
        stepMotion(dt);
        updateTrackState(dt);
        applyTrackEdgeForce();
        registerCollision(dt);
    }

    /**
     * The AI's order matches the player's, but clampLateral replaces the edge push.
     */
    public final void stepAi(long dt) {
        updateControl(dt);
        stepMotion(dt);
        updateTrackState(dt);
        clampLateral(dt);
        registerCollision(dt);
    }

    /**
     * This steers toward targetPos by the angle between the facing and the direction to the
     * target, signed by their cross product, scaled by about 57.3 and clamped to ±10.0.
     */
    public final void updateSteerAngle(long dt) {
        tmpFacing.setXY(super.posB.x, super.posB.z);
        tmpToTarget.setXY(targetPos.x, targetPos.z);
        tmpToTarget.x -= super.position.x;
        tmpToTarget.y -= super.position.z;
        tmpToTarget.normalize();
        long side = tmpFacing.cross(tmpToTarget);
        long angle = FixedMath.acos(tmpFacing.dot(tmpToTarget));
        if (side < 0L) {
            angle = -angle;
        }
        steerTarget = angle * 60078991L >> 20;
        steerTarget = Math.min(steerTarget, 10485760L);
        steerTarget = Math.max(steerTarget, -10485760L);
    }

    public final void updateControl(long dt) {
        if (isFrozen) {
            isBraking = true;
            isHandbrake = false;
            return;
        }
        switch (aiState) {
            case 0:
                // In state 0, a stuck result switches to recovery. In state 1, another stuck
                // result returns to normal driving.
                if (updateStuckCheck(dt)) {
                    aiState = 1;
                    return;
                }
                updateTargetPose(dt);
                updateSteerAngle(dt);
                isBraking = false;
                isHandbrake = false;
                return;
            case 1:
                if (updateStuckCheck(dt)) {
                    aiState = 0;
                    return;
                }
                // Recovery steers against the heading error and holds the handbrake, which
                // stepMotion uses to back up.
                resetSteer();
                isBraking = false;
                isHandbrake = true;
                break;
            default:
                break;
        }
    }

    public final void setPowerLevel(int level) {
        powerScale = powerScaleFor(level);
    }

    public final void setLineLevel(int level) {
        lineScale = lineScaleFor(level);
    }

    private long powerScaleFor(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > speedCurveTable.length - 1) {
            level = speedCurveTable.length - 1;
        }
        // Level 2 gives 70%, which is 734003 in Q20. Out-of-range levels are clamped to the table
        // ends.
        return 1048576L * speedCurveTable[level] / 100L;
    }

    private long lineScaleFor(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        // Level 3 gives 3/5, which is 629145.
        return 1048576L * level / 5L;
    }

    public final void updateTargetPose(long dt) {
        // The look-ahead is 12.0 plus the distance covered in dt, times 20 to reach world scale.
        lookAheadDistance = trackDistance + (12582912L + (speed * dt >> 20)) * 20L;
        trackOffset = trackOffsetAt(lookAheadDistance);
        trackOffset = applyDistanceCorrection(lookAheadDistance, trackOffset, dt);
        // The line offset is applied along offsetC's perpendicular, negated, to get the sideways
        // target point.
        tmpSideOffset.copyFrom(offsetC.perpendicular());
        tmpSideOffset.scale(-trackOffset);
        targetPos.set(track.positionOnTrack(lookAheadDistance, waypointIndex));
        targetPos.x += tmpSideOffset.x;
        targetPos.z += tmpSideOffset.y;
    }

    private long trackOffsetAt(long distance) {
        // The path index serves as the search hint. At segment 0, the previous boundary wraps to
        // the last zone index.
        int segment = findSegment(distance, pathIndex);
        long seg1Dist = getBoundary(segment);
        long seg1Offset = getRenderScale(segment);
        int previous;
        if ((previous = segment - 1) < 0) {
            previous = track.zoneDistances.length - 1;
        }
        long offset = interpolateSegment(distance, getBoundary(previous), getRenderScale(previous), seg1Dist, seg1Offset);
        // lineScale shrinks the line toward the centre; level 0 drives the centre line.
        return offset * lineScale >> 20;
    }

    // Eases between two offsets with a half sine wave over the segment.
    private long interpolateSegment(long distance, long seg0Dist, long seg0Offset, long seg1Dist, long seg1Offset) {
        // t is the wrapped fraction through the segment. The angle runs from about -1.5708 to
        // +1.5708, so (sin+1)/2 eases from 0 to 1, and at t = 0.5 the result is the midpoint.
        long t = ((distance - seg0Dist + track.trackLength) % track.trackLength << 20)
                / ((seg1Dist - seg0Dist + track.trackLength) % track.trackLength);
        long angle = (t * 3294198L >> 20) + -1647099L;
        return ((seg1Offset - seg0Offset) * (FixedMath.sin(angle) + 1048576L >> 1) >> 20) + seg0Offset;
    }

    // Moves the racing line aside when the car behind is about to catch up.
    private long applyDistanceCorrection(long distance, long offset, long dt) {
        long limit = 2251799812636672L;
        Car behind;
        if ((behind = this.carBehind) == null) {
            return offset;
        }
        // The gap and closing speed are both in world units, so timeToReach is in Q20 time. For
        // example, a gap of 200 closing at 100 gives 2.0.
        long gap = (trackDistance - behind.trackDistance + track.trackLength) % track.trackLength;
        long closing = (behind.speed - speed) * 20L;
        long timeToReach = 2251799812636672L;
        if (closing != 0L) {
            timeToReach = (gap << 20) / closing;
        }
        // The method acts only when the follower closes within 3.0. Urgency falls from 1.0 at
        // contact to 0 at 3.0, so a time of 2.0 gives about 0.33.
        if (timeToReach >= 0L && timeToReach <= 3145728L) {
            long urgency;
            if ((urgency = 1048576L - (timeToReach << 20) / 3145728L) > limit) {
                return offset;
            }
            long ease = FixedMath.sin((urgency * 3294198L >> 20) - 1647099L) + 1048576L >> 1;
            // minGap is the sum of both body widths, eased by urgency.
            long minGap = (bodyWidth + behind.bodyWidth) * ease >> 20;
            long correction = 0L;
            long relative = offset - behind.lateralOffset;
            // A follower in the outer third on either side pushes this car toward the other side.
            // Otherwise the follower's own line position decides which way to leave room.
            if (behind.lateralOffset > track.roadWidth / 2L * 20L / 3L) {
                if (relative > -minGap) {
                    correction = -minGap - relative;
                }
            } else if (behind.lateralOffset < -track.roadWidth / 2L * 20L / 3L) {
                if (relative < minGap) {
                    correction = minGap - relative;
                }
            } else {
                long behindLine = trackOffsetAt(behind.trackDistance);
                if (behind.lateralOffset > behindLine) {
                    if (relative > -minGap) {
                        correction = -minGap - relative;
                    }
                } else if (relative < minGap) {
                    correction = minGap - relative;
                }
            }
            long scaled = correction * urgency >> 20;
            // The correction is scaled by urgency and then by 1 - 4*dt, so at dt 0.25 or more it
            // vanishes.
            return offset + (scaled * Math.max(0L, 1048576L - dt * 4L) >> 20);
        }
        return offset;
    }

    /**
     * Every 10.0 of accumulated dt, this compares how far targetPos has moved. Less than the
     * square of 20971520 (20.0) reports the car as stuck. Before the start, it only resets.
     */
    private boolean updateStuckCheck(long dt) {
        if (!raceStarted) {
            lastPos.set(targetPos);
            checkTimer = 0L;
            return false;
        }
        boolean stuck = false;
        checkTimer += dt;
        if (checkTimer >= 10485760L) {
            if (lastPos.distanceSquared(targetPos) < 439804651110400L) {
                stuck = true;
            }
            lastPos.set(targetPos);
            checkTimer = 0L;
        }
        return stuck;
    }

    private void resetSteer() {
        long error = this.headingError;
        steerTarget = -error;
        steerTarget = Math.min(steerTarget, 10485760L);
        steerTarget = Math.max(steerTarget, -10485760L);
        // Recovery ends when the car is near the track line or its heading error is small, with
        // both limits at 20.0.
        if (Math.abs(lateralOffset) < 20971520L || Math.abs(error) < 20971520L) {
            aiState = 0;
        }
    }

    public final void setShadow(String model, String texture) {
        // The shadow mesh exists only when shadows are enabled, and every other shadow method does
        // nothing without it.
        if (SceneState.carShadowsEnabled) {
            shadowMesh = new MeshSet(model, texture);
            shadowMesh.renderFlags = 280;
            shadowMesh.context = new Transform();
            shadowMesh.setBlendMode(1);
        }
    }

    public final void updateShadow(Vec3 groundPos, Vec3 carPos, Vec3 lightDir, Transform bodyRotation, Transform groundTilt) {
        if (shadowMesh != null) {
            // Projects the shadow along the light direction onto the height above the ground, then
            // lifts it 5 units to avoid clipping into the surface.
            tmpMatrix.setShadowProjection(lightDir.x, lightDir.y, lightDir.z, carPos.y - groundPos.y);
            shadowMesh.context.copyFrom(bodyRotation);
            shadowMesh.context.multiplyBy(tmpMatrix);
            shadowMesh.context.multiplyBy(groundTilt);
            shadowMesh.position.set(groundPos);
            shadowMesh.position.y += 5242880L;
        }
    }

    public final void attachShadow() {
        if (shadowMesh != null) {
            // updateLights calls this every frame after updateAnimation has removed the shadow, so
            // the shadow is in the scene only on frames where it is drawn.
            parent.addSlot(shadowMesh);
        }
    }

    public final void detachShadow() {
        if (shadowMesh != null) {
            parent.removeSlot(shadowMesh);
        }
    }

    /**
     * This removes the body and all four wheels, the shadow and both taillights from parent.
     */
    public final void removeAll() {
        for (int index = 0; index < meshes.length; index++) {
            parent.removeSlot(meshes[index]);
        }
        if (shadowMesh != null) {
            parent.removeSlot(shadowMesh);
        }
        if (leftTaillight != null) {
            parent.removeSlot(leftTaillight);
        }
        if (rightTaillight != null) {
            parent.removeSlot(rightTaillight);
        }
    }

}
