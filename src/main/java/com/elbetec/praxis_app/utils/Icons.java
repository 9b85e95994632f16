package com.elbetec.praxis_app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.elbetec.praxis_app.MyApplication;

import U3.FontCache;

/**
 * Icons drawn from an icon glyph of the Material Icons font, the form in which list entries name
 * their icon.
 */
public class Icons {

    /**
     * The glyph centred in a square bitmap of size pixels, in the colour of the colour resource.
     */
    public static Drawable getIcon(String glyph, float size, int colorRes) {
        // MyApplication.instance must be set before the first icon is drawn.
        Context context = MyApplication.instance;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(FontCache.get("MaterialIcons-Regular"));
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ContextCompat.getColor(context, colorRes));
        // Fractional sizes are cut down, so 24.7 gives a 24-pixel square. A size below 1 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        // drawText takes the baseline, and ascent is negative, so this centres the glyph's
        // ascent-to-descent box. With size 48, ascent -44 and descent 12, the baseline lies at (48
        // + 44 - 12) / 2 = 40.
        new Canvas(bitmap).drawText(glyph, size / 2, (size - paint.ascent() - paint.descent()) / 2, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
