/*
 * Builds a fixed layout for one day: a bold date label on top, then one equal-width column per
 * phase, each with the phase icon in its colour over a gray value label. The value labels are kept
 * in the phases' order so that setData can fill them by index.
 */
package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of the sleep diary: the date, then per phase its icon in its colour over the day's total.
 */
public class DayCell extends CellWithMargin {
    private TextLayout dayLbl;
    /**
     * One label per phase column, in the same order as PhaseControl.icons, which setData relies
     * on.
     */
    private List<TextLayout> valueLbls = new ArrayList<>();

    public DayCell(Context context) {
        super(context);
        dayLbl = new TextLayout(context);
        dayLbl.applyStyles("label.black.bold");
        contLo.appendChild(dayLbl);

        YLayout phases = new YLayout();
        contLo.appendChild(phases);
        phases.setFlexDirection(YogaFlexDirection.ROW);
        phases.setPadding(com.facebook.yoga.YogaEdge.TOP, LayoutDimens.dp(4));
        // The column count follows the icon list, so colors must have at least as many entries or
        // colors.get throws.
        for (int phase = 0; phase < PhaseControl.icons.size(); phase++) {
            YLayout column = new YLayout();
            phases.appendChild(column);
            column.setFlex(1);
            column.setAlignItems(YogaAlign.CENTER);

            TextLayout icon = new TextLayout(context);
            icon.applyStyles("label.icon");
            icon.setText2(PhaseControl.icons.get(phase));
            icon.getTextView().setTextColor(PhaseControl.colors.get(phase));
            column.appendChild(icon);

            TextLayout value = new TextLayout(context);
            value.applyStyles("label.gray");
            column.appendChild(value);
            valueLbls.add(value);
        }
    }

    /** The day's text and one value per phase, in the phases' order. */
    public void setData(String day, List<String> values) {
        dayLbl.setText2(day);
        // Pairs labels and values by index and stops at the shorter list: extra values are
        // dropped, and labels past the end of values keep the text they had.
        for (int i = 0; i < valueLbls.size() && i < values.size(); i++) {
            valueLbls.get(i).setText2(values.get(i));
        }
    }
}
