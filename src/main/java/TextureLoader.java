/**
 * Builds an M3G Texture2D for a resource base name by trying PNG, then JPEG, then a paletted
 * .pix/.pal/.inf set, and keeps the first that loads. It also records from the .inf data whether
 * the texture is additive. load stores the result in the public texture field. The flag goes into
 * a one-element array that loadPixTexture writes through and isAdditive reads afterwards.
 */
public final class TextureLoader {

    /**
     * additiveFlag[0] starts at 1 and is replaced by the ninth .inf byte if a .pix load reaches that
     * point.
     */
    private int[] additiveFlag = new int[]{1};
    public javax.microedition.m3g.Texture2D texture;

    /**
     * The order sets precedence, so a name with both a .png and a .pix resource gets the PNG.
     */
    private static final String[] extensions = new String[]{".png", ".jpg", ".pix"};

    private static javax.microedition.m3g.Texture2D loadTexture(String name, int[] out) {
        for (int i = 0; i < extensions.length; i++) {
            javax.microedition.m3g.Texture2D tex = null;
            if (extensions[i].endsWith(".pix")) {
                tex = loadPixTexture(name, null, out);
                if (tex != null) {
                    return tex;
                }
            } else {
                tex = loadImageTexture(name, extensions[i]);
                if (tex != null) {
                    return tex;
                }
            }
        }
        return null;
    }

    /**
     * Returns the shared static array itself, so a write to it changes the search order for every
     * loader.
     */
    public final String[] getFileExtensions() {
        return extensions;
    }

    private static javax.microedition.m3g.Texture2D loadPixTexture(String filename, String altName, int[] out) {
        try {
            if (altName == null) {
                altName = filename;
            }

            // The palette may come from another base name through altName. loadTexture passes
            // null, so all three files share one name.
            byte[] paletteData = ResourceLoader.loadBytes(altName + ".pal");
            byte[] pixelData = ResourceLoader.loadBytes(filename + ".pix");
            byte[] infoData = ResourceLoader.loadBytes(filename + ".inf");

            // Width and height are little-endian 32-bit ints; for example, bytes 40 01 00 00 give
            // 0x140 = 320.
            int width = (infoData[0] & 255) << 0
                    | (infoData[1] & 255) << 8
                    | (infoData[2] & 255) << 16
                    | (infoData[3] & 255) << 24;
            int height = (infoData[4] & 255) << 0
                    | (infoData[5] & 255) << 8
                    | (infoData[6] & 255) << 16
                    | (infoData[7] & 255) << 24;

            if (out != null && out.length > 0) {
                // The flag is written before the null checks below, so a .pix attempt that lacks
                // pixel or palette data still changes it. The byte is signed, but isAdditive only
                // tests it against zero.
                out[0] = infoData[8];
            }

            if (pixelData == null || paletteData == null) {
                return null;
            }

            // Format 100 in M3G Image2D is RGBA. The pixel bytes are palette indices into a palette
            // of RGBA quadruples.
            javax.microedition.m3g.Image2D img = new javax.microedition.m3g.Image2D(100, width, height, pixelData, paletteData);
            javax.microedition.m3g.Texture2D tex = new javax.microedition.m3g.Texture2D(img);
            // 228 is FUNC_REPLACE, 208 and 210 select base-level and nearest filtering, and 241 is
            // WRAP_REPEAT on both axes; loadImageTexture applies the same settings.
            tex.setBlending(228);
            tex.setFiltering(208, 210);
            tex.setWrapping(241, 241);
            return tex;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static javax.microedition.m3g.Texture2D loadImageTexture(String name, String ext) {
        try {
            byte[] data = ResourceLoader.loadBytes(name + ext);
            if (data == null) {
                return null;
            }

            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
            javax.microedition.m3g.Image2D img2d = new javax.microedition.m3g.Image2D(100, img);
            javax.microedition.m3g.Texture2D tex = new javax.microedition.m3g.Texture2D(img2d);
            tex.setBlending(228);
            tex.setFiltering(208, 210);
            tex.setWrapping(241, 241);
            return tex;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Calling load again on the same instance keeps the flag from an earlier .pix load when the
     * new name loads as PNG or JPEG.
     */
    public final void load(String name) {
        // texture stays null if no format loads, while isAdditive can still report true.
        this.texture = loadTexture(name, this.additiveFlag);
    }

    public final boolean isAdditive() {
        return this.additiveFlag[0] != 0;
    }
}
