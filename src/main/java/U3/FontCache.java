package U3;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts loaded from the app's assets, kept under their file name without folder and extension:
 * "themes/fonts/MaterialIcons-Regular.ttf" is found as "MaterialIcons-Regular".
 */
public class FontCache {

    /**
     * Keyed by base name, so loading a second file with the same base name replaces the first.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public static void loadFont(AssetManager assets, String path) {
        // Only the last dot's suffix goes: "a/b.c.ttf" is kept as "b.c", and a name without a dot
        // stays whole.
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
        fonts.put(name, Typeface.createFromAsset(assets, path));
    }

    /**
     * The loaded font of that name, or null.
     */
    public static Typeface get(String name) {
        return fonts.get(name);
    }
}
