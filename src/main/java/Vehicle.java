/**
 * Placed scene object whose meshes are loaded from a configuration and
 * updated according to its kind (10, 20 or 21).
 */
public final class Vehicle extends Body {

    /**
     * Config keys looked up by the kind in indexA, so every kind must stay below 30; the array
     * named by altNames supplies its first entry as the mesh layout.
     */
    public static String[] pathNames = new String[30];

    public static String[] altNames = new String[30];

    /**
     * Mesh sets drawn for this object; auxChannel is created only for kind 20.
     */
    public MeshSet mainChannel;
    public MeshSet auxChannel;
    private Vec3 tmpVector = new Vec3();
    /**
     * Spin angle for kind 20, grown each tick in updateMain.
     */
    private long accumulated = 0L;
    /**
     * Set after the first successful submitChannels, so the meshes are added to the parent only
     * once.
     */
    private boolean submitted = false;
    /**
     * Track position of this checkpoint, taken once at load from its x and z.
     */
    private long checkpointDistance;
    /**
     * Value of "tm" from the checkpoint's own .cfg file; stays 0 if reading it throws.
     */
    private long timeRef;
    /**
     * Cleared when the player backs out over the checkpoint and required to be true for a crossing
     * to count.
     */
    private boolean forward = true;
    /**
     * Static, so every checkpoint shares one count of budget shrinks.
     */
    public static int shrinkCount = 0;
    /**
     * Flasher tick counter; below zero it is refilled.
     */
    private int countdown;
    /**
     * Only stage 0 moves the meshes in updateMain; other values leave them in place.
     */
    public int stage = 0;

    public final void init(Config cfg, int[] layout, int[] rotations, Vec3 offset) {
        // Position and owner are set up first because loadCheckpoint projects the position onto
        // the track; kinds other than 10, 20 and 21 load no meshes.
        initPosition(layout, rotations, offset);
        switch (indexA) {
            case 10:
                loadCheckpoint(cfg);
                break;
            case 20:
                loadSpinner(cfg);
                break;
            case 21:
                loadFlasher(cfg);
                break;
        }
        // A vehicle with no parent is attached to the root of the PauseMenu instance.
        if (parent == null) {
            parent = PauseMenu.instance.root;
        }
    }

    public final void onTick(long dt) {
        switch (indexA) {
            case 10:
                updateCheckpoint(dt);
                break;
            case 20:
                updateSpinner(dt);
                break;
            case 21:
                updateFlasher(dt);
                break;
        }
    }

    public static final void spawn(Config cfg, int kind, int stackBase, int[] layout, int[] rotations, Vec3 offset) {
        Vehicle v = new Vehicle();
        // indexA is set before init because init dispatches on it.
        v.indexA = kind;
        v.init(cfg, layout, rotations, offset);
        PauseMenu menu = PauseMenu.instance;
        menu.addVehicle(v);
    }

    public final void loadSpinner(Config cfg) {
        String chunk = cfg.getString(pathNames[indexA]);
        String[] layoutByte = cfg.getStringArray(altNames[indexA]);
        // The main mesh comes from the string stored under this kind's path key; the auxiliary
        // mesh uses the fixed "/mtl01" path with the same layout, and each gets its own Transform.
        mainChannel = new MeshSet(chunk, layoutByte[0]);
        mainChannel.context = new Transform();
        auxChannel = new MeshSet("/mtl01", layoutByte[0]);
        auxChannel.context = new Transform();
    }

    private void updateSpinner(long dt) {
        // Submission and enabled flags are updated before the visibility check, so a hidden
        // spinner still has its meshes disabled.
        submitChannels();
        syncChannels();

        if (!visible) {
            return;
        }
        updateMain(dt);
    }

    private void updateMain(long dt) {
        switch (stage) {
            case 0:
                if (auxChannel == null) {
                    break;
                }
                // Main follows the body's transform and position; the constant offset is turned by
                // main's context and added to main's position to place the auxiliary mesh.
                mainChannel.context.copyFrom(super.owner);
                mainChannel.position.set(super.position);

                tmpVector.set(5762973L, 941744979L, -1330118656L);
                mainChannel.context.transformVector(tmpVector);

                auxChannel.position.set(mainChannel.position);
                auxChannel.position.add(tmpVector);

                auxChannel.context.setIdentity();

                // The angle grows by half of dt: dt 0x100000 adds 0x80000.
                accumulated += (0x80000L * dt) >> 20;
                auxChannel.context.rotateZ(accumulated);
                // The spin is set on a fresh identity and then combined with main's context, so it
                // is applied before main's orientation.
                auxChannel.context.multiplyBy(mainChannel.context);
                break;
            default:
                return;
        }
    }

    public final void initPosition(int[] layout, int[] rotations, Vec3 offset) {
        if (layout != null) {
            // Layout values are whole units turned into 20-bit fixed point; layout [3, 0, -2]
            // gives x = 0x300000 and z = -0x200000.
            super.position.set(layout[0] * 0x100000L, layout[1] * 0x100000L, layout[2] * 0x100000L);
        } else {
            setPosition(offset.x, offset.y, offset.z);
        }
        super.owner = new Transform();
        if (rotations != null) {
            // Only element 3 of rotations is used; the same value sets the body's rotation and
            // turns the new identity owner about Y, so both agree.
            long rotRef = rotations[3] * 18301L;
            setRotation(0L, rotRef, 0L);
            super.owner.rotateY(rotRef);
        }
    }

    private void submitChannels() {
        // Nothing is added until a parent exists; init supplies one when none is set.
        if (parent == null || submitted) {
            return;
        }
        if (mainChannel != null) {
            parent.addSlot(mainChannel);
        }
        if (auxChannel != null) {
            parent.addSlot(auxChannel);
        }
        submitted = true;
    }

    private void syncChannels() {
        if (mainChannel != null) {
            mainChannel.enabled = visible;
        }
        if (auxChannel != null) {
            auxChannel.enabled = visible;
        }
    }

    public final void loadCheckpoint(Config cfg) {
        String chunk = cfg.getString(pathNames[indexA]);
        String[] layoutByte = cfg.getStringArray(altNames[indexA]);
        mainChannel = new MeshSet(chunk, layoutByte[0]);
        mainChannel.context = new Transform();
        try {
            // The checkpoint's timing file is the mesh path with ".cfg" appended; any exception
            // while reading it is ignored.
            String cfgChunk = chunk + ".cfg";
            Config vc = new Config(cfgChunk);
            timeRef = vc.readLong("tm");
        } catch (Exception e) {
        }
        checkpointDistance = PauseMenu.instance.track.projectOntoSegment(super.position.x, super.position.z, 0);
        // The counter is static, so it is shared by every vehicle and is reset whenever any
        // checkpoint loads.
        shrinkCount = 0;
    }

    private void updateCheckpoint(long dt) {
        submitChannels();
        syncChannels();
        // The mesh follows the body every tick, even while the start countdown runs.
        mainChannel.position.set(super.position);
        mainChannel.context.copyFrom(super.owner);

        PauseMenu menu;
        if ((menu = PauseMenu.instance).startCountdown > 0L) {
            return;
        }
        boolean playerInRange
                = menu.track.isInRange(menu.player.trackDistance, menu.player.prevTrackDistance);
        boolean enteredStart
                = menu.track.isInRange(menu.player.trackDistance, checkpointDistance);
        boolean lastInLine
                = menu.track.isInRange(menu.player.prevTrackDistance, checkpointDistance);

        // Three range tests on the player's current and previous track positions and this
        // checkpoint decide the crossing; the second branch advances only when forward was still
        // true, and otherwise just sets it back to true.
        if (lastInLine && !enteredStart && !playerInRange) {
            forward = false;
        }
        boolean shouldAdvance;
        shouldAdvance = false;
        if (!lastInLine && enteredStart && playerInRange) {
            if (forward) {
                shouldAdvance = true;
            }
            forward = true;
        }
        // The budget changes only in phase 0.
        if (!shouldAdvance || menu.phase != 0) {
            return;
        }
        // Shrink the budget by 20% per earlier trigger, but not below a tenth
        int newBudget = menu.budget;
        // With budget 1000 and shrinkCount 2 the loop gives 800 then 640, above the floor of 100,
        // so 640 is set and shrinkCount becomes 3.
        for (int i = 0; i < shrinkCount; i++) {
            newBudget = (newBudget * 0x08) / 10;
        }
        newBudget = Math.max(newBudget, menu.budget / 10);
        shrinkCount++;
        menu.setBudget(newBudget);
    }

    public final void loadFlasher(Config cfg) {
        String chunk = cfg.getString(pathNames[indexA]);
        String[] layoutByte = cfg.getStringArray(altNames[indexA]);
        mainChannel = new MeshSet(chunk, layoutByte[0]);
        mainChannel.context = new Transform();
        // Blend mode 2 is set and bit 0x100 is added to the existing render flags, keeping the
        // other bits.
        mainChannel.setBlendMode(2);
        mainChannel.renderFlags = ((mainChannel.renderFlags) | 0x100);
    }

    private void updateFlasher(long dt) {
        // When the countdown wraps it restarts at 10 plus a random offset from
        // FixedMath.random(10); visible is cleared while the value is above 1 and is never set
        // back to true here.
        countdown--;
        // Starting from 0 the counter drops to -1 and is refilled to 10 plus the random value,
        // which clears visible for that tick.
        if (countdown < 0) {
            countdown = 0x0A + FixedMath.random(10);
        }
        if (countdown > 1) {
            visible = false;
        }
        submitChannels();
        syncChannels();
        mainChannel.position.set(super.position);
        mainChannel.context.copyFrom(super.owner);
    }
}
