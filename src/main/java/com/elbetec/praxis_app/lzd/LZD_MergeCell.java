/*
 * Builds a vertical cell with a header-styled line above a body text, padded 20dp at top and
 * bottom, filled through setValues.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class LZD_MergeCell extends CellWithMargin {

    private TextLayout headerLbl;
    private TextLayout textLbl;


    public LZD_MergeCell(Context context) {
        super(context);
		contLo.setFlexDirection(YogaFlexDirection.COLUMN);
		contLo.setAlignItems(YogaAlign.STRETCH);
		// STRETCH gives both labels the column's full inner width.
		contLo.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
		
		headerLbl = new TextLayout(getContext());
		contLo.appendChild(headerLbl);
		headerLbl.applyStyles("label.header1.black");
		// The 5dp bottom margin separates the header from the body text.
		headerLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(5));
		
		textLbl = new TextLayout(getContext());
		contLo.appendChild(textLbl);
		textLbl.applyStyles("label.black");
		
    }


	public void setValues(String header, String text) {
        headerLbl.setText2(header);
		textLbl.setText2(text);
    }

}
