/*
 * Builds the M3G pieces for one mesh from short vertex data: a vertex buffer, a triangle strip
 * array and an appearance. load passes each candidate file name to MeshSet.loadInto and stops at
 * the first that reports success. setGeometry numbers the vertices in order and hands off to
 * setIndexedGeometry, which flattens the indexed data if needed, uploads it, attaches one
 * PolygonMode shared by every instance and records a bounding radius. setTexture and setBlendMode
 * then adjust the shared Appearance in place.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshModel {

    public final void load(String name) {
        tryLoad(name);
    }

    public final String[] getFileExtensions() {
        return extensions;
    }

    private void tryLoad(String base) {
        for (int i = 0; i < extensions.length; ++i) {
            String fileName = (new StringBuffer()).append(base).append(extensions[i]).toString();
            // Only names ending in ".gen" are tried; with the single entry in extensions this is
            // one attempt.
            if (fileName.endsWith(".gen")) {
                if (MeshSet.loadInto(fileName, this)) {
                    return;
                }
            }
        }
    }

    public final void setGeometry(short[] positions, short[] texCoords) {
        // Positions are x,y,z triples, so vertex i gets index i; for example, 9 shorts give
        // indices 0,1,2, which is one triangle.
        int indexCount = positions.length / 3;
        int[] indices = new int[indexCount];
        for (int i = 0; i < indices.length; ++i) {
           indices[i] = i;
       }
        setIndexedGeometry(positions, texCoords, indices);

    }

    public final void setIndexedGeometry(short[] positions, short[] texCoords, int[] indices) {
        // Every triangle is sent as its own strip of exactly 3 indices, so no vertices are shared
        // between strips.
        triangleCount = indices.length / 3;
        int[] stripLengths = new int[triangleCount];
        for (int i = 0; i < stripLengths.length; ++i) {
            stripLengths[i] = 3;
        }
        // The vertex counts differ when positions (3 per vertex) and texCoords (2 per vertex)
        // disagree. Each index j then gets its own copy of position and texCoord i, and the
        // caller's indices array is rewritten in place to 0..n-1. When the counts match, the
        // indices are used unchanged.
        if (positions.length / 3 != texCoords.length / 2) { // expand indexed vertices to one vertex per index
            this.positions = new short[ (indices.length) * 3];
            this.texCoords = new short[ (indices.length) * 2];
            for (int j = 0; j < indices.length; j++) {
                int i = indices[j];
                indices[j] = j;
                this.positions[ (j + 0) * 3 + 0] = positions[ (i) * 3 + 0];
                this.positions[ (j + 0) * 3 + 1] = positions[ (i) * 3 + 1];
                this.positions[ (j + 0) * 3 + 2] = positions[ (i) * 3 + 2];
                this.texCoords[ (j + 0) * 2 + 0] = texCoords[ (i) * 2 + 0];
                this.texCoords[ (j + 0) * 2 + 1] = texCoords[ (i) * 2 + 1];

            }

            positions = this.positions;
            texCoords = this.texCoords;

        }
        
        // Arguments are the vertex count, the components per vertex and 2 bytes per component,
        // matching the short arrays.
        VertexArray vertices = new VertexArray(positions.length / 3, 3, 2);
        vertices.set(0, positions.length / 3, positions);
        VertexArray texture = new VertexArray(texCoords.length / 2, 2, 2);
        texture.set(0, texCoords.length / 2, texCoords);

        // transfer geometry into the vertex buffer:
        vertexBuffer = new VertexBuffer();
        // A scale of 1 with no bias keeps positions in raw short units, the same units
        // computeRadius reads below.
        vertexBuffer.setPositions(vertices, 1.0f, null);
        // Texture coordinates are scaled by 1/255, so a stored 255 becomes 1.0 and 128 becomes
        // about 0.502.
        vertexBuffer.setTexCoords(0, texture, 1.0f / 255.0f, null);

         // create the triangle strips:
        stripArray = new TriangleStripArray(indices, stripLengths);
           // One static PolygonMode is created on first use and shared by every MeshModel, so
           // changing it changes all meshes. It sets flat shading, back-face culling and no
           // perspective correction.
           if (sharedPolygonMode == null) {
                   sharedPolygonMode = new PolygonMode();
                   sharedPolygonMode.setLocalCameraLightingEnable(false);
                   sharedPolygonMode.setTwoSidedLightingEnable(false);
                   sharedPolygonMode.setShading(PolygonMode.SHADE_FLAT);
                   sharedPolygonMode.setCulling(PolygonMode.CULL_BACK);
                   sharedPolygonMode.setPerspectiveCorrectionEnable(false);
           }
          appearance.setPolygonMode(sharedPolygonMode);

        // The radius is computed from the arrays after any expansion, so it covers exactly the
        // vertices that were uploaded.
        radius = SceneState.computeRadius(positions);

    }

    public final void setTexture(ImageLoader texture) {
        TextureLoader loader = texture.loader;
        // The TextureLoader is compared, not the ImageLoader, so two images sharing one loader do
        // not rebind the texture.
        if (currentTexture != loader) {
            appearance.setTexture(0, loader.texture);
            currentTexture = loader;
        }
    }

    public final void setBlendMode(int mode) {
        // The CompositingMode is created on the first call and then mutated in place by each later
        // call.
        CompositingMode compositingMode = appearance.getCompositingMode();
        if (compositingMode == null) {
            compositingMode = new CompositingMode();
            appearance.setCompositingMode(compositingMode);
        }
        
        // Fragments with alpha below 0.0625 are discarded in every mode; colour is written but
        // alpha is not.
        compositingMode.setAlphaThreshold(0.0625f);
        compositingMode.setAlphaWriteEnable(false);
        compositingMode.setColorWriteEnable(true);
        
        // Modes 1 and 3 set identical states and 2 is additive. Any other value still applies the
        // threshold settings above but leaves depth and blending as the previous call left them.
        switch (mode) {
            case 3: //alpha
                compositingMode.setDepthTestEnable(true);
                compositingMode.setDepthWriteEnable(false);
                compositingMode.setBlending(CompositingMode.ALPHA);
                break;
            case 2: //alpha add
                compositingMode.setDepthTestEnable(true);
                compositingMode.setDepthWriteEnable(false);
                compositingMode.setBlending(CompositingMode.ALPHA_ADD);

                break;
            case 1: //alpha
                compositingMode.setDepthTestEnable(true);
                compositingMode.setDepthWriteEnable(false);
                compositingMode.setBlending(CompositingMode.ALPHA);
                break;
            case 0: //replace
                compositingMode.setDepthTestEnable(true);
                compositingMode.setDepthWriteEnable(true);
                compositingMode.setBlending(CompositingMode.REPLACE);
        }
    }

    private static final String[] extensions = {
        ".gen"};
    private Object currentTexture;
    private short[] positions;
    private short[] texCoords;
    public int triangleCount = 0;
    /**
     * The radius is in 20-bit fixed point, as computeRadius returns it.
     */
    public long radius;

    public VertexBuffer vertexBuffer;
    public Appearance appearance = new Appearance();
    public Mesh mesh;
    public TriangleStripArray stripArray;
    private static PolygonMode sharedPolygonMode;
}
