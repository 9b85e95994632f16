package de.elbetec.libs.layout;

import android.content.Context;

/**
 * Base of the library's pressable views with content, such as CaptionLayout.
 */
public class BaseLayoutView extends LayoutComponent {

    /**
     * Adds no behaviour of its own to LayoutComponent.
     */
    public BaseLayoutView(Context context) {
        super(context);
    }
}
