/*
 * Lays out a list row: a column of two text labels on the left that takes the free width, and a
 * fixed-width icon label on the right, all inside the contLo container. setData sets the date text
 * and formats the duration with the string keyed "lzd_rheuma_duration_label". It then sets the
 * icon glyph and its colour.
 */
package com.elbetec.praxis_app.lzd.rheuma.ui;

import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class EventCell extends CellWithMargin {
    private TextLayout dateLbl;
    private TextLayout timeDurationLbl;
    private TextLayout iconLbl;

    public EventCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        YLayout labelsCont = new YLayout();
        contLo.appendChild(labelsCont);
        labelsCont.setFlexDirection(YogaFlexDirection.COLUMN);
        labelsCont.setAlignItems(YogaAlign.STRETCH);
        // Flex 1 makes the label column take all the width not used by the 32dp icon and its
        // margins.
        labelsCont.setFlex(1);
        // A negative 2dp vertical margin lets the stacked labels extend 2dp past the column at the
        // top and bottom.
        labelsCont.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-2));

        dateLbl = new TextLayout(getContext());
        dateLbl.applyStyles("label.black");
        labelsCont.appendChild(dateLbl);

        timeDurationLbl = new TextLayout(getContext());
        timeDurationLbl.applyStyles("label.gray");
        labelsCont.appendChild(timeDurationLbl);


        iconLbl = new TextLayout(getContext());
        contLo.appendChild(iconLbl);
        iconLbl.applyStyles("label.icon.iconCamera.bigIcon.darkColored");
        // layout labels
        iconLbl.setWidth(LayoutDimens.dp(32));

        // The icon sits 10dp right of the labels, and its negative right margin moves it 3dp
        // outward.
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(-3));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
    }

    public void setData(String dateText, String durationText, String iconText, int color) {
        dateLbl.setText2(dateText);

        // durationText is the single argument substituted into the formatted label.
        String text = Strings.format("lzd_rheuma_duration_label", new String[] {
                durationText
        });

        timeDurationLbl.setText2(text);

        iconLbl.setText2(iconText);
        // The colour is set on the inner TextView after the styles were applied, so each call can
        // recolour the icon.
        iconLbl.getTextView().setTextColor(color);
    }
}
