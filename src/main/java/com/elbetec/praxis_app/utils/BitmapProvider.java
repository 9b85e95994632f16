/*
 * Hands a bitmap from app code to another app without a file. setBitmapToShare puts it in a shared
 * static field. openFile takes a snapshot of that field and creates a pipe. It starts a thread
 * that writes the PNG into one end and returns the other end to the reader. Every URI serves the
 * same last bitmap that was set.
 */
package com.elbetec.praxis_app.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Serves the bitmap handed over with setBitmapToShare as a PNG under
 * content://&lt;package&gt;.bitmapprovider/&lt;name&gt;.png, for a share intent. The PNG is written
 * into a pipe, so the image (e.g. the security key) is never stored on disk.
 */
public class BitmapProvider extends ContentProvider {
    private static final String TAG = "BitmapProvider";

    /**
     * Volatile, so a bitmap set on the UI thread is seen by openFile on a binder thread.
     */
    private static volatile Bitmap bitmapToShare;

    public static void setBitmapToShare(Bitmap bitmap) {
        bitmapToShare = bitmap;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Read once, so the writer thread compresses the bitmap seen at open even if the field
        // changes meanwhile.
        Bitmap bitmap = bitmapToShare;
        if (bitmap == null) throw new FileNotFoundException(uri.toString());
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // Written on its own thread because a pipe holds little data: writing here would block
            // before the reader ever got pipe[0].
            new Thread(() -> {
                // Closing the write end ends the stream for the reader; on a write error it only
                // gets a truncated PNG.
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e(TAG, "cannot write " + uri, e);
                }
            }).start();
            // The mode is not checked; the caller always gets the read end.
            return pipe[0];
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows, inserts or changes; only openFile and getType serve data.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
