/*
 * Builds a list row with a date line, a form name line below it, and a small colored badge on the
 * right. The constructor creates the row layout once. Each setData call then fills the labels: one
 * variant takes the badge text and color from the caller, and the other derives them from a locked
 * flag and treats the "Mb" key specially.
 */
package com.elbetec.praxis_app.lzd.aie.ui;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class EventCell extends CellWithMargin {
    /**
     * The two text labels sit in a stretching column; the badge sits beside that column.
     */
    private TextLayout dateLbl, formName, iconLbl;

    public void setData(String date, String key, String iconChar, int color) {
        this.dateLbl.setText2(date);
        // The key is resolved to display text through Strings.
        String formLbl = Strings.get(key);
        this.formName.setText2(formLbl);
        this.iconLbl.setText2(iconChar);
        this.iconLbl.getTextView().setTextColor(Color.WHITE);

        // The background is set before the rounded style is applied.
        this.iconLbl.view.setBackgroundColor(color);
        this.iconLbl.applyStyles("rounded.btn.textbold");
    }

    public void setData(String date, String key, boolean isLocked) {
        String formLbl = Strings.get(key);
        // The "Mb" key gets a tinted background, bold labels and a fixed label, overriding the
        // text looked up from Strings.
        if (key.equals("Mb")) { //monatsbericht
            this.contLo.view.setBackgroundColor(Color.parseColor("#ffffc5"));
            this.dateLbl.applyStyles("label.black.bold");
            this.formName.applyStyles("label.black.bold");
            // Dates longer than six characters lose their first three, e.g. a "dd.MM.yyyy" value
            // becomes "MM.yyyy".
            if (date.length() > 6) {
                date = date.substring(3);
            }
            formLbl = "Monatsbericht";
        }
        this.dateLbl.setText2(date);
        this.formName.setText2(formLbl);

        // A locked entry shows a check mark on green; an open one shows dots on orange.
        if (isLocked) {
            this.iconLbl.setText2("✓");
            this.iconLbl.view.setBackgroundColor(Color.parseColor("#36a140"));
        } else {
            this.iconLbl.setText2("···");
            this.iconLbl.view.setBackgroundColor(Color.parseColor("#FF6700"));
        }
        this.iconLbl.getTextView().setTextColor(Color.WHITE);
        // The style is applied after the text and background, as in the other variant.
        this.iconLbl.applyStyles("rounded.btn.textbold");
    }

    public EventCell(Context context) {
        super(context);

        this.contLo.setFlexDirection(YogaFlexDirection.ROW);
        this.contLo.setAlignItems(YogaAlign.CENTER);

        //left side layout
        YLayout vert = new YLayout();
        this.contLo.appendChild(vert);
        vert.setFlexDirection(YogaFlexDirection.COLUMN);
        vert.setAlignItems(YogaAlign.STRETCH);
        // flex 1 lets the text column take the remaining width, which pushes the badge to the
        // right edge.
        vert.setFlex(1);
        // Negative vertical margins pull the two lines slightly closer to the row edges.
        vert.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-2));

        //date label
        this.dateLbl = new TextLayout(this.getContext());
        this.dateLbl.applyStyles("label.black");
        vert.appendChild(this.dateLbl);
        //form name
        this.formName = new TextLayout(this.getContext());
        this.formName.applyStyles("label.gray");
        vert.appendChild(this.formName);

        this.iconLbl = new TextLayout(this.getContext());
        this.contLo.appendChild(this.iconLbl);
        this.iconLbl.setWidth(LayoutDimens.dp(32));
        this.iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(-3));
        this.iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));

        // The later 26dp width and height give a square badge, replacing the 32dp width set above.
        this.iconLbl.setWidth(LayoutDimens.dp(26));
        this.iconLbl.setHeight(LayoutDimens.dp(26));
        this.iconLbl.getTextView().setGravity(Gravity.CENTER);
    }
}
