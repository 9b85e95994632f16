/*
 * Base list cell built on Yoga layouts: the view hosts a root layout with one white, padded
 * content layout that subclasses fill. calcSize lays both out for a width, then sizes the root
 * from the content's measured height, so children must already be in contLo when it runs.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

public class CellWithMargin extends RelativeLayout {

    private static final String TAG = "CellWithMargin";

    protected YLayout rootLo;
    protected YLayout contLo;

    public CellWithMargin(Context context) {
        super(context);

        rootLo = new YLayout(this);
        rootLo.setOverflow(YogaOverflow.SCROLL);

        contLo = new YLayout(context);
        rootLo.appendChild(contLo);

        contLo.view.setBackgroundColor(Color.WHITE);
        contLo.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        contLo.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
    }

    public void calcSize(int parentWidth) {

        rootLo.calculateLayout(parentWidth, LayoutDimens.dp(10));
        // The final height comes from the content layout plus LayoutDimens.heightPadding(), not
        // from the dp(10) passed above, so taller content gives a taller cell.
        rootLo.applyWithHeight((int) contLo.getLayoutHeight() + LayoutDimens.heightPadding());
    }
}
