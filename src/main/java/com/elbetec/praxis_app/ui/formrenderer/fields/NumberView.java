/*
 * Shows a numeric form field as a white row, with a caption on the left and a number-only text box
 * filling the rest. The constructor builds the row and attaches a TextWatcher that writes the
 * trimmed text into the owning form, under the field's name, after every edit. applyField then
 * sets the caption, the hint, the stored value (in readonly mode only) and the locked state.
 * setText also fires the watcher, so loading the value in applyField writes it straight back to
 * the form, trimmed.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class NumberView extends FieldView {
  private static final String TAG = "NumberView:";

  private TextLayout captionLbl;
  private EditText valueLbl;

  public NumberView(FormField field, Context context) {
    super(field, context);

    Log.d(TAG, "draw NumberField");

    YLayout cardItemBoxLayout = new YLayout(context);
    cardItemBoxLayout.view.setBackgroundColor(Color.WHITE);
    cardItemBoxLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    cardItemBoxLayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
    cardItemBoxLayout.setFlexDirection(YogaFlexDirection.ROW);
    cardItemBoxLayout.setAlignItems(YogaAlign.CENTER);
    this.appendChild(cardItemBoxLayout);

    captionLbl = new TextLayout(context);
    // The caption is at least 100 dp wide, and the value column after it has flex 1 so it takes
    // the rest of the row.
    captionLbl.setMinWidth(LayoutDimens.dp(100));
    captionLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
    captionLbl.applyStyles("label.black");
    cardItemBoxLayout.appendChild(captionLbl);

    YLayout valueLayout = new YLayout();
    valueLayout.setFlex(1f);
    valueLayout.setFlexDirection(YogaFlexDirection.COLUMN);
    cardItemBoxLayout.appendChild(valueLayout);

    // input field
    valueLbl = new EditText(context);
    valueLbl.setId(R.id.settings_number_input_textview);
    // TYPE_CLASS_NUMBER brings up a numeric keyboard, but the value still travels to the form as a
    // string.
    valueLbl.setInputType(InputType.TYPE_CLASS_NUMBER);
    valueLbl.setFocusableInTouchMode(true);
    valueLbl.setFocusable(true);
    // Up and left focus moves point to this same id, so directional navigation in those two
    // directions stays on the box.
    valueLbl.setNextFocusUpId(R.id.settings_number_input_textview);
    valueLbl.setNextFocusLeftId(R.id.settings_number_input_textview);
    valueLbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    valueLbl.setPadding(0, 0, 0, 0);
    valueLbl.addTextChangedListener(new TextWatcher() {

      // Runs after every change to the text. A missing field or form silently drops the edit, and
      // clearing the box stores an empty string.
      public void afterTextChanged(Editable s) {
        String newValue = s.toString().trim();
        FormField field = NumberView.this.getField();
        if (field != null) {
          Form2 form = field.getForm();
          if (form != null) {
            form.setFieldValue(field.name, newValue);
          }
        }
      }

      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {

      }

      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {

      }

    });

    // The EditText is wrapped in a YLayout so it can take the text-field style and be sized by
    // flex inside the value column.
    YLayout valueBoxLayout = new YLayout(valueLbl);
    valueBoxLayout.applyStyles("text-field");
    valueBoxLayout.setMinHeight(LayoutDimens.dp(30));
    valueBoxLayout.setFlex(1f);
    valueLayout.appendChild(valueBoxLayout);

    this.createErrorBlock(context);
  }

  @Override
  public void applyField(boolean showLabel, boolean readonly) {
    super.applyField(showLabel, readonly);

    FormField field = getField();
    // Without a field there is nothing to show, so the caption, hint and value are left untouched.
    if (field == null) {
      return;
    }
    captionLbl.setText2(field.title);
    captionLbl.dirty();

    // show hint attribute
    if (field.properties.containsKey("hint")) {
      String hint = field.properties.get("hint");
      valueLbl.setHint(hint);
    }

    // Only readonly mode copies the stored value into the box. In edit mode, whatever the user has
    // typed is kept.
    if (readonly) {
      Log.wtf(TAG, "setting text to edittext");
      valueLbl.setText(field.value);
    }
    // A locked field disables editing. This method never re-enables the box, so once disabled it
    // stays disabled on later calls.
    if (field.locked) {
      valueLbl.setEnabled(false);
    }
  }


}
