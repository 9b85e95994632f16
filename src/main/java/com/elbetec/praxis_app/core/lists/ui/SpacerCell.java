/*
 * Empty transparent cell with no padding and a fixed height given in dp, so it only leaves
 * vertical space in a list.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;

public class SpacerCell extends CellWithMargin {

    public SpacerCell(Context context, float height) {
        super(context);

        contLo.view.setBackgroundColor(Color.TRANSPARENT);
        contLo.setPadding(YogaEdge.ALL, 0f);
        contLo.setHeight(LayoutDimens.dpFloat(height));
    }
}
