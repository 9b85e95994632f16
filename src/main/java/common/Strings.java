package common;

import android.content.Context;

import e4.TranslationManager;

/**
 * Translated texts of the current language, by key.
 */
public class Strings {

    /**
     * The text for the key; a key that no translation has is its own text, so a message that is
     * already text (a server's or an exception's) passes through.
     */
    public static String get(String key) {
        String text = TranslationManager.getInstance().translate(key);
        // A key without a translation comes back as itself.
        return text == null ? key : text;
    }

    public static boolean has(String key) {
        // Tells a translated key apart from one that would only pass through.
        return TranslationManager.getInstance().translate(key) != null;
    }

    /** The text for the key with each "%1$s"-style or "{n}" placeholder replaced in order. */
    public static String format(String key, String[] replacings) {
        String text = get(key);
        for (int i = 0; i < replacings.length; i++) {
            // Both placeholder forms of position i take replacings[i]; e.g. "Field {0}" or "Field
            // %1$s" with {"Age"} gives "Field Age".
            text = text.replace("%" + (i + 1) + "$s", replacings[i]).replace("{" + i + "}", replacings[i]);
        }
        return text;
    }

    public static Context getContext() {
        return TranslationManager.getInstance().getContext();
    }
}
