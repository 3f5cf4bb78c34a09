import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static access to the jar's resources and to the record store that holds the saved progress.
 */
public final class ResourceLoader {

    /**
     * Null when the resource does not exist.
     */
    public static final InputStream openStream(String path) {
        return ResourceLoader.class.getResourceAsStream(path);
    }

    public static final boolean exists(String path) {
        InputStream in = openStream(path);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Null when the resource does not exist or cannot be read.
     */
    public static final byte[] loadBytes(String path) {
        return readAll(openStream(path));
    }

    /**
     * Reads the stream to its end and closes it. A null stream or a read error gives null.
     */
    static final byte[] readAll(InputStream in) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            // Stops at the first read that returns no bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Null when the image does not exist or cannot be decoded.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A smaller copy of "/" + name + ".png", 1 / (variant + 2) of its size (variant 0 is the half
     * size icon of the main menu wheel), by nearest-neighbour sampling. Throws when the image is
     * missing.
     */
    public static final Image createVariant(String name, int variant) {
        Image source = loadImage("/" + name + ".png");
        int step = variant + 2;
        int sourceWidth = source.getWidth();
        // Example: a 100 by 60 image gives 50 by 30 at variant 0 and 33 by 20 at variant 1.
        int width = sourceWidth / step;
        int height = source.getHeight() / step;
        // getRGB needs a buffer for the whole source image.
        int[] pixels = new int[sourceWidth * source.getHeight()];
        source.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, source.getHeight());
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Takes the source pixel at (x * step, y * step).
                scaled[y * width + x] = pixels[y * step * sourceWidth + x * step];
            }
        }
        // true keeps the alpha channel of the pixels.
        return Image.createRGBImage(scaled, width, height, true);
    }

    /**
     * Stores the data as the only record of the store, replacing what was there. Failures are
     * ignored.
     */
    public static final void saveRecord(String store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                // Record ids start at 1, so the first record added is the id 1 that setRecord
                // later replaces.
                if (records.getNumRecords() == 0) {
                    records.addRecord(data, 0, data.length);
                } else {
                    records.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Closed in finally, so a failed add or set still closes the store.
                records.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The UTF-8 text of the store's record, or dflt when the store or record is missing.
     */
    public static final String readString(String store, String dflt) {
        try {
            // false leaves a missing store uncreated. The exception then falls through to dflt.
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                if (records.getNumRecords() > 0) {
                    return new String(records.getRecord(1), "UTF-8");
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return dflt;
    }
}
