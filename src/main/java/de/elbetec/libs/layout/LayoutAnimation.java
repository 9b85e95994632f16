package de.elbetec.libs.layout;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves and sizes the view of a layout from the frame it has when the animation is made to the
 * frame its layout has been calculated for.
 */
public class LayoutAnimation extends Animation {

    public interface LayoutAnimationListener {
    }

    private final YLayout layout;
    private final ViewGroup.MarginLayoutParams params;
    private final int x, y, w, h;

    /**
     * The start frame is read from the params here, so make the animation before new margins or
     * sizes are written to them.
     */
    public LayoutAnimation(YLayout layout) {
        this.layout = layout;
        params = layout.getLayoutParams();
        x = params == null ? 0 : params.leftMargin;
        y = params == null ? 0 : params.topMargin;
        w = params == null ? 0 : params.width;
        h = params == null ? 0 : params.height;
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        // Without layout params there is nothing to move.
        if (params == null) return;
        // A linear blend, start to target: with start 0, target 100 and t 0.25 the margin is 25.
        // The target is read again on every step.
        params.leftMargin = Math.round(x + (layout.getAccX() - x) * t);
        params.topMargin = Math.round(y + (layout.getAccY() - y) * t);
        params.width = Math.round(w + (layout.getLayoutWidth() - w) * t);
        params.height = Math.round(h + (layout.getLayoutHeight() - h) * t);
        layout.view.requestLayout();
    }
}
