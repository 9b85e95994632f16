package de.elbetec.libs.layout;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

/**
 * Class representing a view with caption.
 */
public class CaptionLayout extends BaseLayoutView {

    // Layouts
    protected TextLayout captionLbl;

    protected Boolean busy = Boolean.FALSE;

    public CaptionLayout(Context context) {
        super(context);
        // The caption label is created here but appended only in onAttachToLayout, which runs from
        // the YLayout constructor.
        captionLbl = new TextLayout(getContext());

    }

    /**
     * Applies style to caption of this layout.
     *
     * @param styles Style string
     */
    public void applyCaptionStyles(String styles) {
        captionLbl.applyStyles(styles);
    }

    /**
     * Gets current caption of this layout.
     *
     * @return current caption
     */
    public String getCaptionLbl() {
        // The cast fails if the text was set as a styled non-String CharSequence.
        return (String) captionLbl.getTextView().getText();
    }

    public Boolean isBusy() {
        return busy;
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setJustifyContent(YogaJustify.CENTER);

        layout.appendChild(captionLbl);
    }

    /**
     * Sets caption with possibility to override all CAPS text.
     *
     * @param caption    Caption
     * @param upperCase  If all CAPS
     */
    public void setCaption(String caption, Boolean upperCase) {
        // The default overload passes TRUE, so captions are upper cased unless requested
        // otherwise.
        if (upperCase) {
            captionLbl.setText2(caption.toUpperCase());
        } else {
            captionLbl.setText2(caption);
        }
        captionLbl.dirty();
    }

    /**
     * Sets caption and dirties Layout.
     *
     * @param caption Caption
     */
    public void setCaption(String caption) {
        setCaption(caption, Boolean.TRUE);

        // ensure caption changes are applied
        captionLbl.dirty();
    }

    public void setBusy(Boolean b) {
        busy = b;
    }
}
