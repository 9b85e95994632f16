/*
 * Builds a list cell that shows a caption and a fixed-size icon side by side in one row on a dark
 * highlight bar. Callers fill both labels after construction through setText and setIcon.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.TextLayout;

public class AddLogbookCell extends CellWithMargin {

    private TextLayout nameLbl;
    private TextLayout iconLbl;


    public AddLogbookCell(Context context) {
        super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);
		StyleManager.getInstance().applyStyles(contLo.view, ".darkHlBar");

        nameLbl = new TextLayout(context);
        contLo.appendChild(nameLbl);
		// Flex 1 lets the name take all the row width left over by the 24dp icon, which pushes the
		// icon to the right edge.
		nameLbl.setFlex(1);
        nameLbl.applyStyles("label.white");

		iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(LayoutDimens.dp(24));
        iconLbl.setHeight(LayoutDimens.dp(24));
        iconLbl.applyStyles("label.icon.white");
    }


    public void setIcon(String icon) {
		iconLbl.setText2(icon);
		iconLbl.dirty();
    }

	public void setText(String text) {
        nameLbl.setText2(text);
        nameLbl.dirty();
    }

}
