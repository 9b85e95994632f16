/*
 * Wraps an Android TextView in a Yoga-backed layout node. The constructor installs a TextMeasurer,
 * so Yoga sizes the node from the text, and the text setters and getter pass through to the view.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.widget.TextView;

public class TextLayout extends YLayout{
    public TextLayout(Context context) {
        view = new TextView(context);
        canBeDirty();
    }

    public TextView getTextView() {
        return (TextView)view;
    }

    public void setTextColor2(int textColor) {
        getTextView().setTextColor(textColor);
    }

    public void setText2(CharSequence charSequence) {
        getTextView().setText(charSequence);
    }

    public void setText(CharSequence charSequence) {
        setText2(charSequence);
    }

    public String getText() {
        return getTextView().getText().toString();
    }


}
