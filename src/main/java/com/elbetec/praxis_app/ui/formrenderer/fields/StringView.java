/*
 * Builds a white card with the caption, an optional subtitle and an EditText, followed by the
 * error block. Typed text goes from the EditText into the form through the text watcher. Values
 * come back through applyField, which rewrites the input only when asked to write and when the
 * text differs. Subclasses change the input's type, lines or hint after this constructor has run,
 * which is why input is protected.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/** A question answered with text: its title, subtitle and an input written to the form as typed. */
public class StringView extends FieldView {
    private final TextLayout captionLbl;
    private final TextLayout subcaptionLbl;
    protected final EditText input;

    public StringView(FormField field, Context context) {
        super(field, context);
        YLayout card = new YLayout(context);
        card.view.setBackgroundColor(Color.WHITE);
        card.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        card.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        appendChild(card);

        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        card.appendChild(captionLbl);
        subcaptionLbl = new TextLayout(context);
        subcaptionLbl.applyStyles("label.darkGray");
        card.appendChild(subcaptionLbl);

        input = new EditText(context);
        // Plain text with sentences capitalised; TemperatureView and TextAreaView replace this
        // input type.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (field.properties.containsKey("hint")) {
            input.setHint(field.properties.get("hint"));
        }
        // A locked field shows its value but can't be edited.
        input.setEnabled(!field.locked);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The equality check skips the write that would follow applyField's setText with
                // the same text, and nothing is written while the field has no form.
                if (getField().getForm() != null && !s.toString().equals(getField().value)) {
                    getField().getForm().setFieldValue(getField().name, s.toString());
                }
            }
        });
        YLayout inputBox = new YLayout(input);
        inputBox.applyStyles("text-field");
        inputBox.setMinHeight(LayoutDimens.dp(40));
        inputBox.setMargin(YogaEdge.TOP, LayoutDimens.dp(6));
        card.appendChild(inputBox);

        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean validate, boolean writeValue) {
        super.applyField(validate, writeValue);
        FormField field = getField();
        captionLbl.setText2(field.getNiceTitle());
        captionLbl.dirty();
        // An empty subtitle hides its label, so it takes no space.
        subcaptionLbl.setDisplay(field.subtitle.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        subcaptionLbl.setText2(field.subtitle);
        subcaptionLbl.dirty();
        // Comparing first avoids replacing the text, which would move the cursor, while the user
        // is typing.
        if (writeValue && !input.getText().toString().equals(field.value)) {
            input.setText(field.value);
        }
    }
}
