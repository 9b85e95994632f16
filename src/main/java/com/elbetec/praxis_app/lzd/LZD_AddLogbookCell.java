/*
 * Builds a row cell with a caption that fills the width and a 32dp icon on the right. Only the
 * caption can be changed after construction.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class LZD_AddLogbookCell extends CellWithMargin {

    private TextLayout captionLbl;
    private TextLayout iconLbl;


    public LZD_AddLogbookCell(Context context) {
        super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);

		captionLbl = new TextLayout(context);
        contLo.appendChild(captionLbl);
        captionLbl.applyStyles("label.black");
        // Flex 1 lets the caption take the space left over by the fixed-width icon.
        captionLbl.setFlex(1);

        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(LayoutDimens.dp(32));
        // The small negative vertical and right margins let the icon reach slightly past the
        // cell's inner padding, and the 10dp left margin keeps a gap between it and the caption.
        iconLbl.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-1));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(-10));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
        iconLbl.applyStyles("label.icon.bigIcon.darkColored");
        iconLbl.setText2("");
    }

	public void setCaption(String caption) {
        captionLbl.setText2(caption);
    }

}
