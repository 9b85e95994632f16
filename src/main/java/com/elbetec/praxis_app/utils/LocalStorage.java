/*
 * Reads, writes, deletes and dates plain text files kept by name in the app's private files
 * folder. Every method resolves the name through file(), so names are relative to that folder and
 * need the application context to be set.
 */
package com.elbetec.praxis_app.utils;

import com.elbetec.praxis_app.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** Plain text files in the app's files folder, by name. */
public class LocalStorage {

    private static File file(String name) {
        return new File(MyApplication.getAppContext().getFilesDir(), name);
    }

    public static boolean fileExists(String name) {
        return file(name).exists();
    }

    public static String readString(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    public static void saveString(String name, String text) throws FileNotFoundException {
        // FileOutputStream truncates an existing file, so the text replaces the old content.
        // Closing the writer through try-with-resources also flushes it.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file(name)), StandardCharsets.UTF_8))) {
            out.print(text);
        }
    }

    public static boolean delete(String name) {
        // Returns false when there was no file of that name or it could not be removed.
        return file(name).delete();
    }

    /** When the file was last written, or null when there is none. */
    public static Date getLastmod(String name) {
        File file = file(name);
        // lastModified counts milliseconds since the epoch, which Date takes as is.
        return file.exists() ? new Date(file.lastModified()) : null;
    }
}
