/*
 * Bar-style list cell holding one text label that fills the row, with the ".darkHlBar" style on
 * the content and white label text. setText replaces the label and marks its layout dirty so the
 * next calcSize remeasures it.
 */
package com.elbetec.praxis_app.core.lists.ui;

import android.content.Context;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;

public class SubheaderCell extends CellWithMargin {

    private TextView nameLbl;
    private YLayout nameLo;

    public SubheaderCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        StyleManager.getInstance().applyStyles(contLo.view, ".darkHlBar");

        nameLbl = new TextView(context);
        nameLo = new YLayout(nameLbl);
        contLo.appendChild(nameLo);
        nameLo.setFlex(1.0f);
        StyleManager.getInstance().applyStyles(nameLbl, "label.white");
    }

    public void setText(String header) {
        nameLbl.setText(header);
        nameLo.dirty();
    }
}
