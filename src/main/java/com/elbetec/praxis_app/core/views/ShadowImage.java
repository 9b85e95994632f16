package com.elbetec.praxis_app.core.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Background of a rounded rectangle with an optional border. Its outline has the same shape, so a
 * view with elevation casts a matching shadow.
 */
public class ShadowImage extends Drawable {

    public int backgroundColor;
    public float borderRadius;
    public int borderColor;
    public float borderWidth;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0–255, set by setAlpha; it scales the colours' own alpha instead of replacing it.
     */
    private int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // Integer maths. A background alpha of 128 with a drawable alpha of 128 gives 128 * 128 /
        // 255 = 64.
        paint.setAlpha(Color.alpha(backgroundColor) * alpha / 255);
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        if (borderWidth > 0) {
            // the stroke is centred on the edge, so it is moved in by half its width
            rect.inset(borderWidth / 2, borderWidth / 2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            paint.setAlpha(Color.alpha(borderColor) * alpha / 255);
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        // The full bounds, not the inset border rect, so the shadow matches the filled shape.
        outline.setRoundRect(getBounds(), borderRadius);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent: the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
