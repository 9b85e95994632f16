/*
 * A fixed list row with no data binding, built entirely in the constructor. A white container
 * holds a dark hairline separator above a row with an icon glyph and the OVS_Section_name string
 * as title. The structure matches OTVCell, except that this row centers its icon and title
 * vertically.
 */
package com.elbetec.praxis_app.home.views;

import common.Strings;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class OVSCell extends CellWithMargin {

    private static final String TAG = "OTV";

    private TextLayout cameraIcon;
    private TextLayout ovsTitle;
    private YLayout panel;


    public OVSCell(Context context) {
        super(context);

        contLo.view.setBackgroundColor(Color.WHITE);
        contLo.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(0));
        // Top padding ends at 0 and bottom padding at 16 dp, which matches the separator's 16 dp
        // bottom margin.
        contLo.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(16));
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);

        YLayout line = new YLayout(context);
        line.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(16));
        line.setHeight(LayoutDimens.hairline());
        // The .darkLine style is applied straight to the hairline view through StyleManager.
        StyleManager.getInstance().applyStyles(line.view, ".darkLine");
        contLo.appendChild(line);

        // Create panel layout
        panel = new YLayout(context);
        contLo.appendChild(panel);
        panel.configure(s-> {
            s.setFlexDirection(YogaFlexDirection.ROW);
            // CENTER keeps the icon vertically centered against the title's height, whereas
            // OTVCell keeps its icon at the default alignment.
            s.setAlignItems(YogaAlign.CENTER);
            s.setFlexGrow(1f);
        });

        // Append camera icon
        cameraIcon = new TextLayout(context);
        cameraIcon.applyStyles("label.icon.colored");
        cameraIcon.setText2("\uE04B");
        // Leaves a 10 dp gap between the icon and the title.
        cameraIcon.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
        panel.appendChild(cameraIcon);

        // Append ovs title
        ovsTitle = new TextLayout(context);
        ovsTitle.setText2(Strings.get("OVS_Section_name"));
        panel.appendChild(ovsTitle);
        ovsTitle.applyStyles("label.colored");
        // Flex 1 gives the title all the width left after the icon.
        ovsTitle.setFlex(1);
    }


}
