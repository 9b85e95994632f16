package com.elbetec.praxis_app.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.opencsv.CSVWriter;

import androidx.core.content.FileProvider;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.FormFieldset;

import json.JsonBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class Utils {
    private static final String TAG = "utils:";

    /**
     * Puts every string resource of the app into the default translation table, keyed by its
     * resource name, so the texts are there before the translation files are loaded.
     */
    public static void loadTranslationsFromStringResources(Context context) {
        Map<String, String> texts = new HashMap<>();
        // Each R.string field holds a resource id. A field that cannot be read is logged and
        // skipped, and the rest still load.
        for (Field field : R.string.class.getFields()) {
            try {
                texts.put(field.getName(), context.getString(field.getInt(null)));
            } catch (Exception e) {
                Log.w(TAG, "cannot read string " + field.getName() + ": " + e.getMessage());
            }
        }
        e4.TranslationManager.getInstance().setTranslations("", texts, context);
    }

    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * The backend writes some JSON columns as Ruby hashes ({"a"=>"b", "c"=>nil}); this turns them
     * into JSON.
     */
    public static String cleanupJSONString(String json) {
        // For example, {"a"=>"b", "c"=>nil} becomes {"a":"b", "c":null}. An "=>" inside a string
        // value is replaced as well.
        return json.replace("=>", ":").replaceAll(":\\s*nil\\b", ":null");
    }

    /**
     * Writes the German umlauts and ß out (ä -> ae, ß -> ss); for a file name every other character
     * that is no letter, digit, '.', '-' or '_' becomes '_'.
     */
    public static String normalizeGermanString(String text, boolean forFileName) {
        // Only these seven characters are written out. In a file name every other non-ASCII letter
        // becomes '_', e.g. "Schlaf Übung" gives "Schlaf_Uebung".
        String result = text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae")
                .replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
        return forFileName ? result.replaceAll("[^A-Za-z0-9._-]", "_") : result;
    }

    /**
     * Creates an object by its class name, which may be given relative to the app's package
     * (e.g. "lzd.schlaf.LogbookFactory"). A class that cannot be created throws an unchecked
     * exception.
     */
    public static Object newInstance(String className) {
        Class<?> cls = newClass(className);
        try {
            // A class without a no-argument constructor, or with an inaccessible one, ends in
            // IllegalArgumentException.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    /** The class by its name, given as for newInstance; null when there is none. */
    public static Class<?> newClass(String className) {
        try {
            // The full name is tried first, then the name under the app's package, e.g.
            // "lzd.schlaf.LogbookFactory" becomes
            // "com.elbetec.praxis_app.lzd.schlaf.LogbookFactory".
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName("com.elbetec.praxis_app." + className);
            } catch (ClassNotFoundException notInApp) {
                return null;
            }
        }
    }

    /**
     * Signs the user out: clears every stored account and app data off the main thread, then opens
     * the start screen as a new task, so Back cannot return to the signed-in screens.
     */
    public static void logOut(Activity activity) {
        // An error while clearing is logged and swallowed, so the start screen opens in any case.
        Completable.fromAction(MyApplication.instance::clear)
                .subscribeOn(Schedulers.io())
                .doOnError(e -> Log.e(TAG, "clear failed", e))
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> activity.startActivity(new Intent(activity, LaunchActivityII.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)));
    }

    /** Ends the app's process, as Android does with a stopped app; the next start begins anew. */
    public static void killApp() {
        // Ends the process at once, without running any lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Opens the address in the browser, from the context of the view. */
    public static void openWebsite(View view, String url) {
        // Throws ActivityNotFoundException when no app on the device handles the address.
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The name of the current thread, for log lines. */
    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /** The file name's extension in lower case, without the dot, e.g. "pdf"; "" when it has none. */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", and "name." gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The mime type of the file name's extension, or null when it is unknown. */
    public static String getMimeType(String fileName) {
        // MimeTypeMap expects the extension in lower case and without the dot, which
        // getFileExtension provides.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fileName));
    }

    /** A CSV writer to the file (UTF-8), with the separator given. */
    public static CSVWriter createCSVWriter(File file, char separator) throws IOException {
        // The caller closes the writer, which also closes the file.
        return new CSVWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8), separator,
                CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
    }

    /** Saves a copy of the file under its name in the shared Downloads collection (Android 10 and later). */
    public static void saveToDownloadsWithMediaStore(File file, ContentResolver resolver, String mimeType) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
        // RELATIVE_PATH and the Downloads collection exist only from Android 10 on.
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
        }
    }

    /** Saves a copy of the file under its name in the public Downloads folder (before Android 10). */
    public static void saveToDownloadsWithFile(File file) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Ignores the result, which is also false when the folder already exists.
        dir.mkdirs();
        // A file of the same name in Downloads is overwritten.
        File target = new File(dir, file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at -1, which read returns at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The scores of a form: for each score that fields name (their "score" property), the sum of
     * their numeric answers; empty when no field is scored.
     */
    public static JsonBody calculateScores(Form2 form) {
        Map<String, Long> scores = new LinkedHashMap<>();
        for (FormFieldset fieldset : form.fieldsets) {
            // Only a fieldset's own fields count, not the fields inside its groups.
            for (FormField field : fieldset.fields) {
                String score = field.properties.get("score");
                if (score != null && !field.disabled) {
                    // A non-integer answer counts as 0: "3" and " 2" add up to 5, while "2.5" adds
                    // 0. A whole number beyond the long range throws.
                    long points = field.value != null && field.value.trim().matches("-?\\d+") ? Long.parseLong(field.value.trim()) : 0;
                    // LinkedHashMap keeps the scores in the order they are first met. That order
                    // is the order in which they are printed.
                    scores.put(score, scores.containsKey(score) ? scores.get(score) + points : points);
                }
            }
        }
        return new JsonBody(scores);
    }

    /** The scores as the text shown to the user, one "name: points" line each (name translated). */
    public static StringBuilder getScoreStringBuilder(JsonBody scores) {
        // The heading is followed by a blank line, then one line per score.
        StringBuilder sb = new StringBuilder("IHRE PUNKTWERTE:\n");
        for (String key : scores.keySet()) {
            sb.append("\n").append(common.Strings.get(key)).append(": ").append(scores.get(key).getValue());
        }
        return sb;
    }

    /** Opens the PDF file in the device's PDF viewer, through the app's file provider. */
    public static void viewPdf(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException when the file lies outside the folders the
        // provider shares.
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.elbetec.praxis_app.uin.fileprovider", file), "application/pdf");
        // Lets the viewer read this one file without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(activity, "Kein PDF-Datei-Programm gefunden", android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
