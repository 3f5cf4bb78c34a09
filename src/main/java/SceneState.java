/*
 * Holds the state of one rendered scene: a growable slot array of MeshSets to draw, the camera
 * pose, a background image and per-frame caches. TileGrid adds and removes slots each frame, and
 * draw passes the whole object to the static SceneRenderer. isVisible culls a bounding sphere
 * against the camera's horizontal view wedge, caching trigonometry between calls. Static fields
 * hold options read by loadConfig from /optimize.cfg, light direction, counters and distances
 * shared by every scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneState {
	
    public final void draw(Graphics g) {
        try	 {
            // Any exception during rendering is printed and swallowed, so one failing frame does
            // not escape draw.
            renderer.renderScene( g, this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * slotIndex >= 0 means the mesh already has a slot, so a duplicate add is ignored.
     */
    public final void addSlot(MeshSet mesh) {
        if (mesh.slotIndex >= 0) {
            return;
        }

        // When every slot is taken the array doubles, for example 32 to 64, and the search below
        // then finds the first new slot.
        if (visibleCount == slots.length) {
            MeshSet[] grown = new MeshSet[slots.length * 2];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            slots = grown;
        }

        // The search starts at firstFree, the lowest slot that may be empty. For example, with
        // slots 0 to 2 taken, removing 1 sets firstFree to 1, the next add reuses 1, and the one
        // after scans 2 and takes 3.
        for (int i = firstFree; i < slots.length; ++i) {
            if (slots[i] == null) {
                mesh.slotIndex = i;
                slots[i] = mesh;
                ++visibleCount;
                firstFree = i + 1;
                if (i > maxSlot) {
                    maxSlot = i;
                }
                else if (i < minSlot) {
                    minSlot = i;
                }
                break;
            }
        }
    }

    public final void removeSlot(MeshSet mesh) {
        if (mesh.slotIndex < 0) {
            return;
        }

        slots[mesh.slotIndex] = null;
        if (mesh.slotIndex == maxSlot) {
            --maxSlot;
        }
        else if (mesh.slotIndex == minSlot) {
            ++minSlot;
        }
        // Lowering firstFree makes the next addSlot reuse this hole before any higher slot.
        if (mesh.slotIndex < firstFree) {
            firstFree = mesh.slotIndex;
        }
        --visibleCount;
        mesh.slotIndex = -1;
    }

    public final void reset() {
        // Each held mesh's slotIndex is reset to -1, so addSlot will accept it again afterwards.
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] != null) {
                slots[i].slotIndex = -1;
            }
            slots[i] = null;
        }
        visibleCount = 0;
        minSlot = 0;
        maxSlot = 0;
        firstFree = 0;
    }

    public final void setTimeBudget(long time) {
        timeBudget = time;
    }

    public final boolean isVisible(long radius, long x, long y, long z) {
        // A non-positive radius means the object is never culled.
        if (radius <= 0) {
            return true;
        }
        // heading plus 90 degrees in fixed-point radians
        long yaw = -(cameraPose.yaw + 1647099L);
        // Sine and cosine are recomputed only when the yaw changes, so a still camera costs no
        // trig per object.
        if (cachedKey != yaw) {
            cachedKey = yaw;
            cachedSin = FixedMath.sin(yaw);
            cachedCos = FixedMath.cos(yaw);
        }
        // The x and z arguments are rotated by the yaw. A sphere whose rotated y exceeds its
        // radius lies wholly on the rejected side of the plane through the origin and is culled.
        cullBox.setXY(x, z);
        cullBox.rotateBy(cachedCos, cachedSin);

        if (cullBox.y > radius) {
            return false;
        }

        long fov = renderer.horizontalFov;
        if (lastSceneKey != fov) {
            lastSceneKey = fov;
            // The scale is 2^40 / cos, which is 1/cos in 20-bit fixed point; it is only recomputed
            // when fov changes.
            long term = fov / 2L * 18301L >> 20;
            cachedScale = 1099511627776L /
                FixedMath.cos(term);
            cachedOffset = FixedMath.tangent(term);
        }
        long scale = cachedScale;
        long offset = cachedOffset;
        // The edge is the wedge's half-width at depth -y plus the radius widened by 1/cos. For
        // example, if the tangent is 1.0 and the cosine about 0.707, y = -10 and radius = 1 give
        // an edge of about 11.4, and any |x| beyond that is culled.
        long edge = ( -cullBox.y * offset >> 20) +
            (radius * scale >> 20);
        if (Math.abs(cullBox.x) > edge) {
            return false;
        }

        return true;
    }

    /**
     * These are static, so the values apply to every SceneState.
     */
    public final static void setDistances(int near, int far, int lod) {
        SceneState.nearDistance = near;
        SceneState.farDistance = far;
        SceneState.lodScale = lod;
    }
    
    public final void setName(String name) {
        try {
            // A null name clears the image. The image is reloaded only when the name changes, and
            // a failed load is swallowed, leaving the previous image and name in place.
            if (name == null) {
                background = null;
                backgroundName = null;
            }
            else if (backgroundName == null) {
                background = ResourceLoader.loadImage(name);
                backgroundName = name;
            }
            else { // backgroundName != null
                if (!backgroundName.equals(name)) {
                    background = ResourceLoader.loadImage(name);
                    backgroundName = name;
                }
            }
        } catch (Exception ex) {

        }
    }    
    
    public final void clearRefs() {
        selectedNode = null;
        background = null;
        backgroundName = null;
    }

    public final static long computeRadius(short[] positions) {
        long maxRadius = 0x0;
        long length = 0x0;
        // Squares are summed in long because three short coordinates can reach 3 * 32767², about
        // 3.2e9, which overflows int.
        for (int i = 0; i < positions.length; i += 3) {
            long x = 0x0 + positions[i + 0];
            long y = 0x0 + positions[i + 1];
            long z = 0x0 + positions[i + 2];
            if ( (length = ( (x * x) + (y * y) + (z * z))) >
                maxRadius) {
                maxRadius = length;
            }
        }
        
        // The square root of the largest squared length is shifted left 20 bits into fixed point.
        return (FixedMath.sqrt(maxRadius) << 20);
    }

    public static final void loadConfig() {
        Config config = new Config(ResourceLoader.openStream(
                "/optimize.cfg"));
        // Each option is on only when its value is exactly 1.
        optimizeEnabled = config.getInt("onanimate") == 1;
        config.getInt("onblur"); 
        config.getInt("onhalo"); 
        carLightsEnabled = config.getInt("oncarlt") == 1;
        carTextsEnabled = config.getInt("oncarTypt") == 1;
        carShadowsEnabled = config.getInt("oncarShd") == 1;
        fogEnabled = config.getInt("onfog") == 1;
        dirtEnabled = config.getInt("ondirt") == 1;
        sandEnabled = config.getInt("onsand") == 1;
        snowEnabled = config.getInt("onsnow") == 1;
        blackCarsEnabled = config.getInt("onblackcar") == 1;
        // TileGrid.load matches model paths against these lists; if loadConfig has not run they
        // are null and no model is tagged.
        billboardNames = config.getStringArray("billboard");
        transparentNames = config.getStringArray("transparent");
        topNames = config.getStringArray("tops");
    }


    public String backgroundName;
    public MeshSet selectedNode;
    public int backgroundScrollPercent;
    public int backgroundOffsetY;
    public CameraPose cameraPose = new CameraPose(0L, 0L, 1048576000L);
   

    private static Vec2 cullBox = new Vec2();

    /**
     * Entries between minSlot and maxSlot can be null where slots were freed.
     */
    public MeshSet[] slots = new MeshSet[32];
    public int visibleCount;

    public int minSlot;
    public int maxSlot;
    private int firstFree;

    private long cachedKey;
    private long cachedSin;
    private long cachedCos;

    private long lastSceneKey;
    private long cachedScale;
    private long cachedOffset;

    public static SceneRenderer renderer = new SceneRenderer();

    public static long timeBudget;

    // Direction the light travels, 20-bit fixed point (0.3, -1, 0.3); the shadow projection needs
    // a Y other than 0.
    public static long lightDirX = 314573L;
    public static long lightDirY = -1048576L;
    public static long lightDirZ = 314573L;

    public static int drawnTriangleCount = 0;
    public static int drawnObjectCount = 0;
    public static int sceneCounter = 0;

    public static boolean optimizeEnabled = false;
    public static String [] billboardNames = null;
    public static String [] transparentNames = null;
    public static String [] topNames = null;
    
    public static boolean carLightsEnabled = false;
    public static boolean carShadowsEnabled = false;
    public static boolean carTextsEnabled = false;
    
    public static boolean blackCarsEnabled = false;
    
    public static boolean dirtEnabled = false;
    public static boolean sandEnabled = false;
    public static boolean snowEnabled = false;
    public static boolean fogEnabled = false;
    public static int nearDistance = 1000;
    public static int farDistance = -2000;
    public static int lodScale = 1000;
    
    public int backgroundColor = -1;
    public Image background = null;
    
}
