/*
 * Caches one TextureLoader wrapper per image name in a static Hashtable: load returns the cached
 * entry or creates one, and creating an entry starts its load. clearCache swaps in an empty table,
 * so later calls load the images again.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One loader per image name. Loading starts on creation.
 */
public final class ImageLoader {

    private static Hashtable cache = new Hashtable();
    /**
     * Field initializers run before the constructor body, so the loader already exists when the
     * constructor calls load.
     */
    public TextureLoader loader = SceneState.renderer.createTextureLoader();

    public static final ImageLoader load(String name) {
        ImageLoader imgLoader;
        if ((imgLoader = (ImageLoader) cache.get(name)) == null) {
            cache.put(name, imgLoader = new ImageLoader(name));
        }
        return imgLoader;
    }

    private ImageLoader(String name) {
        loader.load(name);
    }

    public static final void clearCache() {
        Enumeration e = cache.elements();
        while (e.hasMoreElements()) {
            e.nextElement();
        }
        cache = new Hashtable();
        // Loaders still referenced elsewhere are not freed by dropping the table.
        System.gc();
    }

    public final boolean isAdditive() {
        return loader.isAdditive();
    }
}
