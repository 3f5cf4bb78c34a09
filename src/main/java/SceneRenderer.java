/*
 * Draws one frame of a 3D scene with M3G into a MIDP Graphics. renderScene binds the shared
 * Graphics3D, clears it through renderBackground and builds the camera transform from the scene's
 * camera pose. It then draws the selected node, every enabled slot object in two passes split on
 * flag 0x100, and every skid mark, and releases the target in a finally block. renderObject picks
 * a detail level by distance, culls against SceneState.isVisible and counts what it draws. The
 * background image is cached in static fields keyed by name, so all instances share it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

// World coordinates are 20-bit fixed point; 9.536743E-7F is 1 / 2^20.
public final class SceneRenderer {
    private Background background = new Background();
    private Camera camera = new Camera();
    private Transform cameraTransform = new Transform();
    private Transform objectTransform = new Transform();
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    // Field of view in degrees, 20-bit fixed point (60 degrees).
    public long fieldOfView = 62914560L;
    /**
     * Updated by renderScene to the field of view scaled by the clip's width over its height;
     * until the first frame it equals fieldOfView.
     */
    public long horizontalFov = fieldOfView;
    /**
     * Scratch 4x4 row-major matrix shared by renderObject and updateCameraMatrix. Neither writes
     * entries 12 to 15, so the bottom row stays 0, 0, 0, 1.
     */
    private float[] matrixValues = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    private Transform rotationTransform = new Transform();
    private Sprite3D sprite;
    private Graphics3D g3d;
    /**
     * Name of the image held in backgroundImage; both are static, so the cache lasts across frames
     * and renderers.
     */
    public static String backgroundKey;
    public static Image2D backgroundImage;
    private static long timingBegin;
    private static long timingSetup;
    private static long timingDraw;
    private static long timingEnd;
    public Transform spriteTransform;

    public final void renderScene(Graphics g, SceneState sceneState) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
        // The fixed-point field of view becomes degrees by multiplying by 1/2^20; the near and far
        // planes are 32 and 8191.
        this.camera.setPerspective(this.fieldOfView * 9.536743E-7F, this.clipWidth / (float) this.clipHeight, 32f, 8191f);
        // The guard keeps a zero-height clip from throwing on long division. With 60 degrees and a
        // 240 by 320 clip, horizontalFov is 62914560 * 240 / 320 = 47185920, which is 45 degrees.
        if (this.clipHeight != 0) {
            this.horizontalFov = this.fieldOfView * this.clipWidth / this.clipHeight;
        }
        // The second argument enables a depth buffer; 0 passes no rendering hints.
        this.g3d.bindTarget(g, true, 0);
        try {
            this.renderBackground(g, sceneState);
            this.updateCameraMatrix(sceneState.cameraPose);
            this.g3d.setCamera(this.camera, this.cameraTransform);
            MeshSet target = sceneState.selectedNode;
            if (target != null) {
                // The selected node is moved to the camera position every frame before it is
                // drawn.
                target.position.set(sceneState.cameraPose.position);
                this.renderObject(target, this.g3d, sceneState);
            }

            // Reset after the selected node is drawn, so the node is left out of these totals.
            SceneState.drawnObjectCount = 0;
            SceneState.drawnTriangleCount = 0;

            int i;
            MeshSet obj;
            // Objects without flag 0x100 are drawn first, flagged ones after them.
            for (i = sceneState.minSlot; i <= sceneState.maxSlot; ++i) {
                obj = sceneState.slots[i];
                if (obj != null && obj.enabled && (obj.renderFlags & 256) != 256) {
                    this.renderObject(obj, this.g3d, sceneState);

                    timingBegin = 0L;
                    timingSetup = 0L;
                    timingDraw = 0L;
                    timingEnd = 0L;
                }
            }
            // The second pass restarts at minSlot, so flagged objects are drawn after all
            // unflagged ones.
            i = sceneState.minSlot;

            for (; i <= sceneState.maxSlot; ++i) {
                obj = sceneState.slots[i];
                if (obj != null && obj.enabled && (obj.renderFlags & 256) == 256) {
                    this.renderObject(obj, this.g3d, sceneState);

                    timingBegin = 0L;
                    timingSetup = 0L;
                    timingDraw = 0L;
                    timingEnd = 0L;
                }
            }
            i = 0;

            SkidMark[] marks;
            // Null entries in SkidMark.instances are skipped.
            for (marks = SkidMark.instances; i < SkidMark.instances.length; ++i) {
                if (marks[i] != null) {
                    marks[i].render(this);
                }
            }
        } finally {
            // Released even when drawing throws, or every later bindTarget would fail.
            this.g3d.releaseTarget();
        }

    }

    private void renderBackground(Graphics g, SceneState sceneState) {
        // A null name drops the cached image, so the clear uses the color alone.
        if (sceneState.backgroundName == null) {
            backgroundKey = null;
            backgroundImage = null;
        } else if (backgroundKey == null) {
            // A new Image2D is built only when no image is cached or the name has changed. The
            // source in sceneState is then set to null, so later frames with the same name use the
            // cache.
            backgroundKey = sceneState.backgroundName;
            backgroundImage = new Image2D(Image2D.RGB, sceneState.background);
            sceneState.background = null;
        } else if (!backgroundKey.equals(sceneState.backgroundName)) {
            backgroundKey = sceneState.backgroundName;
            backgroundImage = new Image2D(Image2D.RGB, sceneState.background);
            sceneState.background = null;
        }

        // backgroundColor is the clear color; with -1 and no image the color buffer is not cleared,
        // only depth.
        this.background.setColor(sceneState.backgroundColor);
        this.background.setImage(backgroundImage);
        // The image repeats sideways, and the area above and below it takes the background color.
        this.background.setImageMode(Background.REPEAT, Background.BORDER);
        this.background.setColorClearEnable(sceneState.backgroundColor != -1 || backgroundImage != null);
        this.background.setDepthClearEnable(true);
        if (backgroundImage != null) {
            int width = backgroundImage.getWidth();
            backgroundImage.getHeight();
            // About 2*pi in 20-bit fixed point: one full turn scrolls the image once.
            long period = 6588396L;
            int scrollPercent = sceneState.backgroundScrollPercent;
            int offsetY = sceneState.backgroundOffsetY;
            // Width times time is taken before dividing to keep precision; width 256, yaw equal
            // to the period and scrollPercent 50 give an offset of 128.
            int offset = (int) (width * sceneState.cameraPose.yaw / period * scrollPercent / 100L);
            // The double modulo keeps cropX between 0 and width - 1 for negative offsets; an
            // offset of -10 with width 256 gives 246.
            int cropX = (offset % width + width) % width;
            // A positive backgroundOffsetY moves the crop window above the image's top edge; the
            // crop is as tall as the clip.
            this.background.setCrop(cropX, -offsetY, width, this.clipHeight);
        }

        this.g3d.clear(this.background);
    }

    public final boolean isFarAway(Vec3 pos, SceneState sceneState, long distance) {
        Vec3 cameraPos = sceneState.cameraPose.position;
        // Manhattan distance: the three axis gaps are summed and turned into whole units by >> 20.
        // Gaps of 600, 300 and 200 units give 1100, which counts as far for the 1000 used by
        // renderObject.
        return (Math.abs(cameraPos.x - pos.x) + Math.abs(cameraPos.y - pos.y) + Math.abs(cameraPos.z - pos.z)) >> 20 > distance;
    }

    public final void renderObject(MeshSet object, Graphics3D graphics3D, SceneState sceneState) {
        object.setTexture(object.textureIndex);
        MeshModel model;
        // Distant objects use the low-detail part.
        if (this.isFarAway(object.position, sceneState, 1000L)) {
            model = object.getPart(1);
        } else {
            model = object.getPart(0);
        }

        // Only objects with a context are culled, using the chosen part's radius and the object's
        // offset from the camera; objects without one are always drawn.
        if (object.context != null && !sceneState.isVisible(model.radius, object.position.x - sceneState.cameraPose.position.x, object.position.y - sceneState.cameraPose.position.y, object.position.z - sceneState.cameraPose.position.z)) {
            return;
        }
        // The result is translate, then rotate, then scale: model points are scaled by 1/2^20,
        // turned by the context matrix, then moved to the object's position. Objects without a
        // context get the translation only, with no scale.
        this.objectTransform.setIdentity();
        this.objectTransform.postTranslate(object.position.x * 9.536743164062500E-7F, object.position.y * 9.536743164062500E-7F, object.position.z * 9.536743164062500E-7F);
        if (object.context != null) {
            this.matrixValues[0] = object.context.m00;
            this.matrixValues[1] = object.context.m01;
            this.matrixValues[2] = object.context.m02;
            this.matrixValues[3] = 0;
            this.matrixValues[4] = object.context.m10;
            this.matrixValues[5] = object.context.m11;
            this.matrixValues[6] = object.context.m12;
            this.matrixValues[7] = 0;
            this.matrixValues[8] = object.context.m20;
            this.matrixValues[9] = object.context.m21;
            this.matrixValues[10] = object.context.m22;
            this.matrixValues[11] = 0;
            this.rotationTransform.set(this.matrixValues);
            this.rotationTransform.postScale(9.536743164062500E-7F, 9.536743164062500E-7F, 9.536743164062500E-7F);
            this.objectTransform.postMultiply(this.rotationTransform);
        }

        // Counted for every object that passes culling, whichever branch draws it; drawnTriangleCount grows
        // only for strip-array models.
        SceneState.drawnObjectCount++;
        if (model.mesh != null) {
            // Each submesh is drawn with its own index buffer and appearance over the one shared
            // vertex buffer, and scope 1 is passed on every render call.
            for (int submesh = 0; submesh < model.mesh.getSubmeshCount(); ++submesh) {
                graphics3D.render(model.mesh.getVertexBuffer(), model.mesh.getIndexBuffer(submesh), model.mesh.getAppearance(submesh), this.objectTransform, 1);
            }
        } else if (model.vertexBuffer != null) {
            graphics3D.render(model.vertexBuffer, model.stripArray, model.appearance, this.objectTransform, 1);
            SceneState.drawnTriangleCount += model.triangleCount;
        }

    }

    /**
     * Draws through g3d without binding it, so it works only while a target is bound, as inside
     * renderScene. The Sprite3D and its additive blending are made on the first call; later calls
     * only swap its image, so the blending never changes.
     */
    public final void renderSprite(ImageLoader imageLoader, int offsetX, int offsetY, int width, int height, Vec3 pos, long scale, boolean isSubObject) {
        Texture2D texture = imageLoader.loader.texture;
        Image2D image = texture.getImage();
        if (this.sprite == null) {
            CompositingMode compositingMode = new CompositingMode();
            compositingMode.setBlending(CompositingMode.ALPHA_ADD);
            Appearance appearance = new Appearance();
            appearance.setCompositingMode(compositingMode);
            this.sprite = new Sprite3D(true, image, appearance);
        } else {
            this.sprite.setImage(image);
        }

        // The crop picks the width by height region that starts at offsetX, offsetY in the texture
        // image.
        this.sprite.setCrop(offsetX, offsetY, width, height);
        this.spriteTransform.setIdentity();
        if (isSubObject) {
            this.spriteTransform.postTranslate(pos.x * 9.536743164062500E-7F, pos.y * 9.536743164062500E-7F, pos.z * 9.536743164062500E-7F);
        } else {
            // A scaled Sprite3D is centred on its origin, so lifting it by half the scale rests
            // its bottom edge on pos; sub-objects stay centred on pos.
            this.spriteTransform.postTranslate(pos.x * 9.536743164062500E-7F, pos.y * 9.536743164062500E-7F + scale * 9.536743164062500E-7F / 2F, pos.z * 9.536743164062500E-7F);
        }

        this.spriteTransform.postScale(scale * 9.536743164062500E-7F, scale * 9.536743164062500E-7F, scale * 9.536743164062500E-7F);
        this.g3d.render(this.sprite, this.spriteTransform);
    }

    private void updateCameraMatrix(Body viewer) {
        CameraPose cameraPose = (CameraPose) viewer;
        // Column 0 is posA, and column 1 is the cross product posA × posB, where >> 20 keeps the
        // product in 20-bit fixed point. Column 2 is -posB and column 3 is the position; all are
        // scaled by 1/2^20 to floats.
        this.matrixValues[0] = cameraPose.posA.x * 9.536743164062500E-7F;
        this.matrixValues[1] = (cameraPose.posA.y * cameraPose.posB.z - cameraPose.posA.z * cameraPose.posB.y >> 20) * 9.536743164062500E-7F;
        this.matrixValues[2] = -cameraPose.posB.x * 9.536743164062500E-7F;
        this.matrixValues[3] = cameraPose.position.x * 9.536743164062500E-7F;
        this.matrixValues[4] = cameraPose.posA.y * 9.536743164062500E-7F;
        this.matrixValues[5] = (cameraPose.posA.z * cameraPose.posB.x - cameraPose.posA.x * cameraPose.posB.z >> 20) * 9.536743164062500E-7F;
        this.matrixValues[6] = -cameraPose.posB.y * 9.536743164062500E-7F;
        this.matrixValues[7] = cameraPose.position.y * 9.536743164062500E-7F;
        this.matrixValues[8] = cameraPose.posA.z * 9.536743164062500E-7F;
        this.matrixValues[9] = (cameraPose.posA.x * cameraPose.posB.y - cameraPose.posA.y * cameraPose.posB.x >> 20) * 9.536743164062500E-7F;
        this.matrixValues[10] = -cameraPose.posB.z * 9.536743164062500E-7F;
        this.matrixValues[11] = cameraPose.position.z * 9.536743164062500E-7F;

        try {
            // If set throws, the exception is dropped and the camera keeps its previous transform.
            this.cameraTransform.set(this.matrixValues);
        } catch (Exception ignored) {
        }

    }

    public final MeshModel createMesh() {
        return new MeshModel();
    }

    public final TextureLoader createTextureLoader() {
        return new TextureLoader();
    }

    public SceneRenderer() {
        new Camera();
        new Transform();
        this.spriteTransform = new Transform();
        // Graphics3D.getInstance returns the single platform instance, so any other M3G user draws
        // through the same object.
        this.g3d = Graphics3D.getInstance();
    }

    static {
        new Vec3();
    }
}
