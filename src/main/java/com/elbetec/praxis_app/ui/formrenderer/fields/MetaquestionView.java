/*
 * Renders a read-only question card: a white column with a header label, one tappable label for
 * each link of a LinkFormField, and a secondary label. The constructor builds the layout tree and
 * picks styles from the field's boxstyle, headerstyle and subquestionstyle properties. applyField
 * fills in the texts later, and only when it is called with readonly set. Linkify makes addresses
 * inside the title and subtitle tappable, and an empty subtitle hides its label.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import formfields.LinkFormField;

import java.util.Map;
import java.util.Set;

public class MetaquestionView extends FieldView {
    private final TextLayout captionLbl;
    private final TextLayout subcaptionLbl;

    public MetaquestionView(FormField field, Context context) {
        super(field, context);

        YLayout cardLayout = new YLayout(context);
        cardLayout.view.setBackgroundColor(Color.WHITE);
        cardLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        cardLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(16));
        cardLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        cardLayout.setAlignItems(YogaAlign.STRETCH);

        // The optional boxstyle property is handed to applyStyles after the fixed padding,
        // background and direction have been set.
        if (field.properties.containsKey("boxstyle")) {
            String boxStyle = field.properties.get("boxstyle");
            cardLayout.applyStyles(boxStyle);
        }
        this.appendChild(cardLayout);

        captionLbl = new TextLayout(context);
        if (field.properties.containsKey("headerstyle")) {
            String headerStyle = field.properties.get("headerstyle");
            // The value normal selects plain black text instead of the bold default, and any other
            // value is passed through unchanged as a style string. With no property at all, the
            // header is bold black.
            if (headerStyle.equals("normal")) {
                captionLbl.applyStyles("label.black");
            } else {
                captionLbl.applyStyles(headerStyle);
            }
        } else {
            captionLbl.applyStyles("label.black.textbold");
        }
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        cardLayout.appendChild(captionLbl);

        // show optional links
        if (field instanceof LinkFormField) {
            // Each entry maps a URL (key) to the text shown (value). One bold link label is added
            // per entry, in the map's iteration order, between the header and the subtitle.
            for (Map.Entry entry : (Set<Map.Entry>) ((LinkFormField) field).links.entrySet()) {
                String url = (String) entry.getKey();
                String name = (String) entry.getValue();

                TextLayout urlLl = new TextLayout(context);
                urlLl.applyStyles("label.link.textbold");
                urlLl.setText2(name);
                cardLayout.appendChild(urlLl);
                // The lambda captures this iteration's url, so each label opens its own address
                // through Utils.openWebsite.
                urlLl.getTextView().setOnClickListener((view) -> Utils.openWebsite(view, url));
                // A top margin of minus 8 dp cancels the 8 dp bottom margin of the header above,
                // pulling the first link up against it.
                urlLl.setMargin(YogaEdge.TOP, LayoutDimens.dp(-8));

            }
        }

        subcaptionLbl = new TextLayout(context);
        if (field.properties.containsKey("subquestionstyle")) {
            String subquestionstyle = field.properties.get("subquestionstyle");
            subcaptionLbl.applyStyles(subquestionstyle);
        } else {
            subcaptionLbl.applyStyles("label.darkGray");
        }
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        cardLayout.appendChild(subcaptionLbl);
    }

    @Override
    public void applyField(boolean showLabel, boolean readonly) {
        super.applyField(showLabel, readonly);
        FormField field = getField();
        // With no field, or with readonly false, the method returns after the base class work, and
        // the labels keep whatever they showed before.
        if (field == null || !readonly) {
            return;
        }

        captionLbl.setText2(field.title);
        // Linkify.ALL turns web addresses, e-mail addresses and phone numbers in the title into
        // tappable spans. The label is then marked dirty so the layout picks up the new text.
        Linkify.addLinks(captionLbl.getTextView(), Linkify.ALL);
        captionLbl.dirty();

        // An empty subtitle collapses its label with display NONE so it takes no space. Setting
        // FLEX in the other branch matters because the same view can be applied more than once.
        if (!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText2(field.subtitle);
            Linkify.addLinks(subcaptionLbl.getTextView(), Linkify.ALL);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }
    }
}
