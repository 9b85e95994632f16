/*
 * Builds a cell with a caption line above a gray value line, filled through setData.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Context;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

public class LZDRangeCell extends CellWithMargin {

    private TextLayout valueLbl;
    private TextLayout captionLbl;

    public LZDRangeCell(Context context) {
        super(context);

        captionLbl = new TextLayout(getContext());
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(2));
        contLo.appendChild(captionLbl);

        valueLbl = new TextLayout(getContext());
        valueLbl.applyStyles("label.gray");
        contLo.appendChild(valueLbl);
    }

    public void setData(String caption, String value){
        captionLbl.setText2(caption);
        // Calls dirty() after each text change, as the other cells do, so the layout can
        // re-measure the label for its new text.
        captionLbl.dirty();
        valueLbl.setText2(value);
        valueLbl.dirty();
    }
}
