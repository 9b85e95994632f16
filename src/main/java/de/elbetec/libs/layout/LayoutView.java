package de.elbetec.libs.layout;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * View group of a YLayout: it places each child view at the left and top margins that the layout
 * applies, with the size from the child's layout params, as a RelativeLayout does.
 */
public class LayoutView extends RelativeLayout {

    /**
     * The layout that wraps this view; set by the YLayout constructor, not here, so that
     * subclasses can build their parts first and append them in onAttachToLayout.
     */
    public YLayout layout;

    public LayoutView(Context context) {
        super(context);
    }

    /**
     * The wrapping layout, created on first use.
     */
    public YLayout getLayout() {
        // The YLayout constructor assigns layout itself, so the new object is not stored here.
        if (layout == null) {
            new YLayout(this);
        }
        return layout;
    }

    /**
     * Called by the YLayout constructor once layout is set; subclasses append their children here.
     */
    public void onAttachToLayout() {
    }
}
