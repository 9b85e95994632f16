/*
 * A vertical header cell with a title label above a subtitle label. setTexts shows the title in
 * capitals and hides either label when its text is null or empty, and alignCenter sets the same
 * horizontal gravity on both.
 */
package de.elbetec.libs.common.list.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header cell: the title in capitals above its label. An empty title or label is hidden.
 */
public class BasicHeaderCell extends LinearLayout {

    protected final TextView titleLbl;
    protected final TextView subtitleLbl;

    public BasicHeaderCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleLbl = new TextView(context);
        addView(titleLbl);
        subtitleLbl = new TextView(context);
        addView(subtitleLbl);
    }

    public void setTexts(String title, String subtitle) {
        titleLbl.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        // A null title is set as "" so toUpperCase is never called on null. The label is hidden in
        // that case anyway.
        titleLbl.setText(title == null ? "" : title.toUpperCase());
        subtitleLbl.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // The subtitle is passed on unchanged, null included. Its visibility is already decided on
        // the line above.
        subtitleLbl.setText(subtitle);
    }

    public void alignCenter(Boolean center) {
        int gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        titleLbl.setGravity(gravity);
        subtitleLbl.setGravity(gravity);
    }
}
