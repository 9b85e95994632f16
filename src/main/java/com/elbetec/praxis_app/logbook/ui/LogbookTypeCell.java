/*
 * Builds a row cell with a stretching name label and a 32dp camera-styled icon on the right.
 * setText fills the name and marks it for re-measuring, and setChecked changes only the icon's
 * text.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class LogbookTypeCell extends CellWithMargin {

    private TextLayout nameLbl;
    private TextLayout iconLbl;


    public LogbookTypeCell(Context context) {
        super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);


        nameLbl = new TextLayout(context);
        contLo.appendChild(nameLbl);
		// Flex 1 pushes the icon to the right edge by letting the name fill the remaining width.
		nameLbl.setFlex(1);
        nameLbl.applyStyles("label.black");


        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(LayoutDimens.dp(32));
        iconLbl.setHeight(LayoutDimens.dp(32));
        iconLbl.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(-10));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
        iconLbl.applyStyles("label.iconCamera.bigIcon.darkColored");
        iconLbl.setText2("");
    }


	/**
	 * The if unboxes the Boolean, so null throws a NullPointerException; only the icon text
	 * changes here, never its style.
	 */
	public void setChecked(Boolean check) {
        if(check){
			iconLbl.setText2("");
		}
		else{
			iconLbl.setText2("");
		}

    }

    public void setText(String text) {
        nameLbl.setText2(text);
        nameLbl.dirty();
    }

}
