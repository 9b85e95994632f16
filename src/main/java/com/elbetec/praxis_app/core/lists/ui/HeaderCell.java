/*
 * Section header cell with an optional icon and a title in one row and a subtitle below, on a
 * transparent background. Texts are given directly or looked up from string resources by key. A
 * null or empty text hides its label instead of leaving a blank line. alignCenter switches both
 * labels between plain and centered styles.
 */
package com.elbetec.praxis_app.core.lists.ui;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.core.text.util.LinkifyCompat;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class HeaderCell extends CellWithMargin {

    private TextLayout titleLbl;
    private TextLayout subtitleLbl;

    /**
     * Fixed 24dp icon that starts hidden and is switched on only by setTexts(String) for two
     * specific keys.
     */
    private YLayout loUEicon;

    public void setTexts(String title, String subtitle) {

        // Null and empty titles both hide the label; a shown title is upper-cased, so "Settings"
        // displays as "SETTINGS".
        if (title != null && !title.isEmpty()) {
            titleLbl.setDisplay(YogaDisplay.FLEX);
            titleLbl.setText2(title.toUpperCase());
        } else {
            titleLbl.setDisplay(YogaDisplay.NONE);
        }
        // Marks the label for re-measurement so the next calcSize picks up the changed text or
        // visibility.
        titleLbl.dirty();

        if (subtitle != null && !subtitle.isEmpty()) {
            subtitleLbl.setDisplay(YogaDisplay.FLEX);
            subtitleLbl.setText2(subtitle);
            // Makes recognized patterns in the subtitle tappable after its text is set; the title
            // gets no links.
            LinkifyCompat.addLinks(subtitleLbl.getTextView(), 15);
        } else {
            subtitleLbl.setDisplay(YogaDisplay.NONE);
        }

        subtitleLbl.dirty();
    }

    public void setTexts(String key) {
        String title = null;
        String desc = null;

        // For key "foo" the title is read from "foo_cap" and the subtitle from "foo_desc"; a
        // missing resource leaves that part null, which setTexts then hides.
        if (Strings.has(key + "_cap")) {
            title = Strings.get(key + "_cap");
        }
        if (Strings.has(key + "_desc")) {
            desc = Strings.get(key + "_desc");
        }

        setTexts(title, desc);

        if (key.equals("study7_group") || key.equals("study8_group")) {
            loUEicon.setDisplay(YogaDisplay.FLEX);
        }
    }

    public HeaderCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setAlignItems(YogaAlign.STRETCH);
        contLo.setPadding(YogaEdge.TOP, LayoutDimens.dp(25));
        contLo.view.setBackgroundColor(Color.TRANSPARENT);

        YLayout rowLo = new YLayout(context);
        rowLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.appendChild(rowLo);

        {
            ImageView icon = new ImageView(context);
            icon.setImageResource(2131231243);
            loUEicon = new YLayout(icon);
            loUEicon.setWidth(LayoutDimens.dp(24));
            loUEicon.setHeight(LayoutDimens.dp(24));
            loUEicon.setDisplay(YogaDisplay.NONE);
            rowLo.appendChild(loUEicon);
        }

        titleLbl = new TextLayout(context);
        rowLo.appendChild(titleLbl);
        titleLbl.setFlex(1.0f);
        titleLbl.applyStyles("label.colored");

        subtitleLbl = new TextLayout(context);
        contLo.appendChild(subtitleLbl);
        subtitleLbl.setFlex(1.0f);
        subtitleLbl.applyStyles("label.colored");
    }

    public void alignCenter(Boolean center) {
        if (center) {
            titleLbl.applyStyles("label.colored.centered");
            subtitleLbl.applyStyles("label.colored.centered");
        } else {
            titleLbl.applyStyles("label.colored");
            subtitleLbl.applyStyles("label.colored");
        }
    }
}
