/*
 * Builds styled text blocks for help pages: createHeader and createParagraph show the translation
 * of a key exactly as given, while createRowWithIcon pairs the key itself, upper-cased as a
 * coloured mark, with the translation of prefix_key.
 */
package com.elbetec.praxis_app.lzd.eczema.ui;

import common.Strings;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * Builds the parts of a form logbook's help pages from translation keys: headers, paragraphs and
 * legend rows, whose keys take the logbook type as prefix (prefix_key).
 */
public class UIDelegate {
    private final Context context;
    private final String prefix;

    public UIDelegate(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;
    }

    public YLayout createHeader(String key) {
        TextLayout header = new TextLayout(context);
        // The header shows the translation upper-cased; its key gets no prefix.
        header.setText2(Strings.get(key).toUpperCase());
        header.applyStyles("label.gray.small");
        header.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        header.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
        header.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(6));
        return header;
    }

    public YLayout createParagraph(String key) {
        TextLayout paragraph = new TextLayout(context);
        paragraph.setText2(Strings.get(key));
        paragraph.applyStyles("label.black");
        paragraph.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        return paragraph;
    }

    /** A legend row: the key as its mark, then its text (prefix_key). */
    public YLayout createRowWithIcon(String key) {
        // The mark and its text sit side by side, centred vertically.
        YLayout row = new YLayout(context);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        row.setMargin(YogaEdge.TOP, LayoutDimens.dp(8));

        TextLayout icon = new TextLayout(context);
        // The mark shows the raw key, not a translation: with prefix "p" and key "x", the mark
        // reads "X" and the text is Strings.get("p_x").
        icon.setText2(key.toUpperCase());
        icon.applyStyles("label.white.bold.centered");
        icon.view.setBackgroundColor(0xFF0B3D62);
        icon.setWidth(LayoutDimens.dp(32));
        icon.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(12));
        row.appendChild(icon);

        TextLayout text = new TextLayout(context);
        text.setText2(Strings.get(prefix + "_" + key));
        text.applyStyles("label.black");
        // The text takes all the width left beside the 32 dp mark.
        text.setFlex(1);
        row.appendChild(text);
        return row;
    }
}
