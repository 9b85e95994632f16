/*
 * Builds a white card with the caption and a row of SmileyButtons spread across it, one per option
 * of a ScaleFormField, in the options map's iteration order. Each button is given the option
 * count, its own index and whether the scale runs positive. Unless the field is locked, a tap
 * stores that option's key as the field's value and redraws. applyField then activates only the
 * button whose key equals the value.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import formfields.ScaleFormField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The options as smileys side by side, from bad to good (direction="positive": the first option is
 * the bad one, else the good one).
 */
public class RadioEmojiView extends FieldView {
    private final TextLayout captionLbl;
    private final List<SmileyButton> buttons = new ArrayList<>();

    public RadioEmojiView(FormField field, Context context) {
        super(field, context);
        YLayout card = new YLayout(context);
        card.view.setBackgroundColor(Color.WHITE);
        card.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        appendChild(card);
        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        card.appendChild(captionLbl);
        YLayout row = new YLayout(context);
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        card.appendChild(row);
        if (field instanceof ScaleFormField) {
            Map<String, String> options = ((ScaleFormField) field).options;
            // Only the exact property value "positive" sets the flag; a missing or different
            // direction gives false.
            boolean positive = "positive".equals(field.properties.get("direction"));
            for (Map.Entry<String, String> option : options.entrySet()) {
                // buttons.size() before the add is this option's 0-based index: with 5 options,
                // the third button gets index 2 and count 5.
                SmileyButton button = new SmileyButton(option.getKey(), option.getValue(), context, options.size(), buttons.size(), positive);
                if (!field.locked) {
                    button.getButton().setOnClickListener(v -> {
                        getField().getForm().setValue(getField().name, button.key);
                        applyField(false, true);
                    });
                }
                buttons.add(button);
                row.appendChild(button);
            }
        }
        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        captionLbl.setText2(getField().getNiceTitle());
        captionLbl.dirty();
        for (SmileyButton button : buttons) {
            // An empty value, or one that matches no key, leaves every button inactive.
            button.setActive(button.key.equals(getField().value));
        }
    }
}
