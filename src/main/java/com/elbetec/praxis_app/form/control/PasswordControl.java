/*
 * Edits a password field with a show/hide toggle. Fields named password or new_password also get a
 * strength hint below the input. Each text change writes the trimmed text into field.value and
 * updates the hint, and for a StringField it calls triggerChange. The hidden flag drives
 * definePasswordDisplay, which swaps the toggle glyph, its style and the masking of the input; it
 * runs once when the UI is built and again on every tap of the toggle. setField fills the input,
 * so it needs createUI to have created the views.
 */
package com.elbetec.praxis_app.form.control;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.StringField;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class PasswordControl extends Control {

    private String TAG = PasswordControl.class.getSimpleName();

    public PasswordControl(Context context) {
        super(context);
    }

    private EditText valueLbl;

    private TextLayout iconLbl;

    private TextLayout checkerHint;

    /**
     * Starts true, so the input is masked until the user taps the toggle.
     */
    private boolean hidden = true;

    /**
     * A null transformation method shows the plain text, while PasswordTransformationMethod masks
     * it.
     */
    private void definePasswordDisplay() {
        if (hidden) {
            iconLbl.setText2("\ue8f5");
            iconLbl.applyStyles("label.icon.gray");

            valueLbl.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            iconLbl.setText2("\ue8f4");
            iconLbl.applyStyles("label.icon.colored");

            valueLbl.setTransformationMethod(null);
        }
    }

    @Override
    protected void createUI() {
        super.createUI();
        setFocusable(true);
        setFocusableInTouchMode(true);

        YLayout layout = getLayout();
        layout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(16));
        layout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(10));
        layout.setFlexDirection(YogaFlexDirection.COLUMN);

        layout.applyStyles("text-field-frame");
        YLayout row = new YLayout();
        row.setFlexDirection(YogaFlexDirection.ROW);
        row.setAlignItems(YogaAlign.CENTER);
        layout.appendChild(row);

        YLayout inner = new YLayout();
        inner.setFlex(1);
        inner.setFlexDirection(YogaFlexDirection.COLUMN);
        row.appendChild(inner);

        Zxcvbn zxcvbn = new Zxcvbn();

        valueLbl = new EditText(getContext());
        valueLbl.setId(View.generateViewId());
        // The password variation combined with the text class; setField may replace this with the
        // StringField's own input type.
        valueLbl.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        valueLbl.setAutofillHints("password");
        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);

        // Moving focus up or left from the input goes to the back button.
        valueLbl.setNextFocusUpId(R.id.btn_back);
        valueLbl.setNextFocusLeftId(R.id.btn_back);

        valueLbl.setGravity(Gravity.CENTER_VERTICAL);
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
                // Text typed before a field is bound is not stored anywhere.
                if (field != null) {
                    // Trimmed, so surrounding spaces never reach the field and never count toward
                    // the length check below.
                    field.value = s.toString().trim();

                    if (field.name.equals("password") || field.name.equals("new_password")) {
                        // Only values of 10 or more characters are scored. Zxcvbn scores run from
                        // 0 to 4 and select the text key password_level_N and the colour key
                        // password_color_N; a score of 2, for example, reads password_level_2 and
                        // password_color_2.
                        if (field.value.length() >= 10) {
                            Strength result = zxcvbn.measure(field.value);
                            int score = result.getScore();

                            checkerHint.setText2(Strings.get("password_level_" + score));
                            checkerHint.getTextView().setTextColor(Color.parseColor(Strings.get("password_color_" + score)));
                            Log.d(TAG, "password_level:" + result.getScore());
                        } else if (!field.value.isEmpty()) {
                            checkerHint.setText2(Strings.get("password_validity_hint"));
                            checkerHint.getTextView().setTextColor(Color.RED);
                        }
                    }

                    if (field instanceof StringField) {
                        ((StringField)field).triggerChange();
                    }
                }
            }
        });
        // The EditText is wrapped in a layout node so it can be styled and given a minimum height
        // in the Yoga tree.
        YLayout validationLayout = new YLayout(valueLbl);
        validationLayout.applyStyles("text-field");
        validationLayout.setMinHeight(LayoutDimens.dpToPx(30));
        inner.appendChild(validationLayout);

        iconLbl = new TextLayout(getContext());
        row.appendChild(iconLbl);
        iconLbl.setWidth(LayoutDimens.dpToPx(24));
        iconLbl.setHeight(LayoutDimens.dpToPx(24));
        definePasswordDisplay();

        iconLbl.view.setOnClickListener(v -> {
            hidden = !hidden;
            definePasswordDisplay();
        });


        checkerHint = new TextLayout(getContext());
        layout.appendChild(checkerHint);
        checkerHint.setText2(Strings.get("password_validity_hint"));
        checkerHint.applyStyles("label");
        checkerHint.setMargin(YogaEdge.TOP, LayoutDimens.dpToPx(10));
        // Hidden by default; setField shows it only for the two password field names.
        checkerHint.setDisplay(YogaDisplay.NONE);
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        valueLbl.setHint(field.getPlaceholder());
        // setText fires the watcher registered in createUI. Binding a field therefore already
        // writes its trimmed text back to field.value and may update the hint; for a StringField
        // it also calls triggerChange.
        valueLbl.setText(field.value);
        // A disabled field greys out the input; nothing here re-enables it if a later bound field
        // is enabled.
        if (!field.enabled) {
            valueLbl.setEnabled(false);
            valueLbl.setTextColor(Color.GRAY);
        }

        if (field.name.equals("password") || field.name.equals("new_password")) {
            valueLbl.setAutofillHints("new-password");
            checkerHint.setDisplay(YogaDisplay.FLEX);
        }

        if (field instanceof StringField) {
            // Applied last, so it overrides the password input type set in createUI.
            valueLbl.setInputType(((StringField)field).inputType);
        }
    }

}
