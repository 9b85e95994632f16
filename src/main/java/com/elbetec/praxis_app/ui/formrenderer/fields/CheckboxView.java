/*
 * Builds a white card with the field's caption and one row per key of a CheckboxField; each row
 * holds a box glyph before the option's text. The field's value is the only state. ticked() parses
 * it, toggle() writes a new value through the form and calls applyField, and applyField draws
 * every box from the value again. keys and boxes are filled side by side, so index i in both lists
 * is the same option.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;

import com.elbetec.praxis_app.extform.fields.CheckboxField;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import common.Strings;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Several answers of a list may be ticked; the answer is the ticked keys, comma separated, in the
 * list's order.
 */
public class CheckboxView extends FieldView {
    private final TextLayout captionLbl;
    /**
     * keys[i] and boxes[i] belong to the same row; both lists stay empty when the field is not a
     * CheckboxField.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<TextLayout> boxes = new ArrayList<>();
    protected final YLayout list;

    public CheckboxView(FormField field, Context context) {
        super(field, context);
        YLayout card = new YLayout(context);
        card.view.setBackgroundColor(Color.WHITE);
        card.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        appendChild(card);
        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        card.appendChild(captionLbl);
        list = new YLayout(context);
        card.appendChild(list);
        // Any other field type gets only the caption, an empty list and the error block.
        if (field instanceof CheckboxField) {
            CheckboxField checkboxes = (CheckboxField) field;
            for (int i = 0; i < checkboxes.keys.size(); i++) {
                String key = checkboxes.keys.get(i);
                YLayout row = new YLayout(context);
                row.setFlexDirection(YogaFlexDirection.ROW);
                row.setAlignItems(YogaAlign.CENTER);
                row.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(4));
                TextLayout box = new TextLayout(context);
                box.applyStyles("label.icon.bigIcon.darkColored");
                box.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(8));
                row.appendChild(box);
                TextLayout text = new TextLayout(context);
                text.applyStyles("label.black");
                text.setFlex(1f);
                // The shown text is values[i] passed through Strings.get, while keys[i] is what
                // gets stored, so the stored key and the displayed text can differ.
                text.setText2(Strings.get(checkboxes.values.get(i)));
                row.appendChild(text);
                // A locked field gets no click listener, so its boxes can't be changed.
                if (!field.locked) {
                    row.view.setOnClickListener(v -> toggle(key));
                }
                list.appendChild(row);
                keys.add(key);
                boxes.add(box);
            }
        }
        createErrorBlock(context);
    }

    private Set<String> ticked() {
        // Splitting an empty value gives [""], which the remove below drops, so an empty value
        // means nothing is ticked; a key that appears twice counts once.
        Set<String> ticked = new LinkedHashSet<>(Arrays.asList(getField().value.split(",")));
        ticked.remove("");
        return ticked;
    }

    private void toggle(String key) {
        Set<String> ticked = ticked();
        if (!ticked.remove(key)) {
            ticked.add(key);
        }
        // Rebuilding from keys keeps the list's order and drops ticked entries that are not a key:
        // with keys [a,b,c], value "c,a" and a tap on b, the new value is "a,b,c".
        List<String> ordered = new ArrayList<>(keys);
        ordered.retainAll(ticked);
        getField().getForm().setValue(getField().name, String.join(",", ordered));
        // Redraws the boxes from the value just written, with validate false.
        applyField(false, true);
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        captionLbl.setText2(getField().getNiceTitle());
        captionLbl.dirty();
        Set<String> ticked = ticked();
        for (int i = 0; i < keys.size(); i++) {
            boxes.get(i).setText2(ticked.contains(keys.get(i)) ? "\ue834" : "\ue835");
            boxes.get(i).dirty();
        }
    }
}
