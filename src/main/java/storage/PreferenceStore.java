package storage;

import android.content.Context;
import android.content.SharedPreferences;

import common.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's plain preferences and its stored text files. A stored file is read from the app's
 * files folder, or from the assets when none was stored.
 */
public class PreferenceStore {

    /**
     * Always goes through the application context, so any context passed in yields the same
     * preferences file; the name comes from the strings when set, else "main".
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        String name = Strings.has("shared_preferences_name") ? Strings.get("shared_preferences_name") : "main";
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The preferences of the app's context, or null before the app has set one. */
    public static SharedPreferences getPreferences() {
        Context context = Strings.getContext();
        return context == null ? null : getSharedPreferences(context);
    }

    /** The stored text file, or null when there is none. */
    public static String readText(String fileName) {
        Context context = Strings.getContext();
        return context == null ? null : readFile(context, fileName);
    }

    /** The absolute path of a file kept in the app's files folder. */
    public static String resolvePath(String path) {
        // Requires the app's context to be set; this method has no null check.
        return new File(Strings.getContext().getFilesDir(), path).getAbsolutePath();
    }

    /** Whether the app ships the asset. */
    public static boolean hasAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A file in the files folder takes precedence over the asset of the same name. Text is decoded
     * as UTF-8, and null is returned when neither source can be read.
     */
    public static String readFile(Context context, String fileName) {
        File stored = new File(context.getFilesDir(), fileName);
        // Opening a missing asset throws IOException, which ends in null.
        try (InputStream in = stored.exists() ? new FileInputStream(stored) : context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }
}
