/*
 * A fixed list row with no data binding, built entirely in the constructor. A white container
 * holds a dark hairline separator above a row with an icon glyph and a title taken from the
 * activity_otv_label string.
 */
package com.elbetec.praxis_app.home.views;

import common.Strings;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class OTVCell extends CellWithMargin {

    private static final String TAG = "OTV";

    private TextLayout calendarIcon;
    private TextLayout otvTitle;
    private YLayout panel;


    public OTVCell(Context context) {
        super(context);

        contLo.view.setBackgroundColor(Color.WHITE);
        // Top padding ends at 0 and bottom padding at 16 dp; the separator's own 16 dp bottom
        // margin gives the same gap above the title row.
        contLo.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(0));
        contLo.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(16));
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        YLayout line = new YLayout(context);
        line.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(16));
        // The separator is hairline-high, and its .darkLine style is applied straight to the view
        // through StyleManager.
        line.setHeight(LayoutDimens.hairline());
        StyleManager.getInstance().applyStyles(line.view, ".darkLine");
        contLo.appendChild(line);

        // Create panel layout
        panel = new YLayout(context);
        contLo.appendChild(panel);
        // flexGrow 1 lets the row fill the space left in the container after the separator.
        panel.configure(s-> {
            s.setFlexDirection(YogaFlexDirection.ROW);
            s.setFlexGrow(1f);
        });

        // Append calendar icon
        calendarIcon = new TextLayout(context);
        calendarIcon.applyStyles("label.icon.colored");
        calendarIcon.setText2("\uE616");
        // Leaves a 10 dp gap between the icon and the title.
        calendarIcon.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
        panel.appendChild(calendarIcon);

        // Append otv title
        otvTitle = new TextLayout(context);
        otvTitle.setText2(Strings.get("activity_otv_label"));
        panel.appendChild(otvTitle);
        otvTitle.applyStyles("label.colored");
        // Flex 1 gives the title all the width left after the icon and its margin.
        otvTitle.setFlex(1);
    }



}
