/*
 * Shows a StringField as a padded, single EditText inside a styled frame. Each edit is copied into
 * the field's value and reported through triggerChange. setField fills in the text, input type and
 * hint, and greys the input out when the field is disabled.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.StringField;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

/**
 * One-line text input for a StringField; every edit is written to the field's value as typed.
 */
public class StringControl extends Control {

    private EditText valueLbl;

    public StringControl(Context context) {
        super(context);
    }

    @Override
    protected void createUI() {
        super.createUI();
        YLayout layout = getLayout();
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(10));
        // Both paddings are set before the style is applied.
        layout.applyStyles("text-field-frame");

        valueLbl = new EditText(getContext());
        valueLbl.setGravity(Gravity.CENTER_VERTICAL);
        // Clears the EditText's own padding, so the frame's padding is the only inset.
        valueLbl.setPadding(0, 0, 0, 0);
        valueLbl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An edit before setField has no field to write to and is ignored.
                if (field != null) {
                    field.value = s.toString();
                    ((StringField) field).triggerChange();
                }
            }
        });
        YLayout valueLo = new YLayout(valueLbl);
        valueLo.applyStyles("text-field");
        valueLo.setMinHeight(LayoutDimens.dpToPx(30));
        layout.appendChild(valueLo);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // the text first: a change of the input type reports the text shown as the field's value
        valueLbl.setText(field.value);
        // The input type comes from the field, so the keyboard and masking follow its
        // configuration.
        valueLbl.setInputType(((StringField) field).inputType);
        // The placeholder is shown when it is non-empty; otherwise the caption serves as the hint.
        valueLbl.setHint(field.getPlaceholder().isEmpty() ? field.getCaption() : field.getPlaceholder());
        // The input is only changed for a disabled field; an enabled field keeps the EditText
        // defaults.
        if (!field.enabled) {
            valueLbl.setEnabled(false);
            valueLbl.setTextColor(Color.GRAY);
        }
    }
}
