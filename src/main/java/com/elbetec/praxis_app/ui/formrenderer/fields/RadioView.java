/*
 * Builds a white card for one form field with a caption, an optional subtitle, an optional info
 * button and a separator, followed by one selectable row for each option of a ScaleFormField. A
 * single click listener, shared by all rows, hides the soft keyboard, clears every row, activates
 * the tapped row and writes that row's key into the form under the field's name. applyField
 * refreshes the caption and subtitle. For a "radio" field it also restores the selection from the
 * field's current value through getRow. The rows list is the state that the listener, applyField
 * and getRow share.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import common.Strings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.chat.views.flyout.Y42Button;

import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.LayoutView;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import formfields.ScaleFormField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RadioView extends FieldView {

    private final TextLayout captionLbl;
    private final TextLayout subcaptionLbl;
    /**
     * Rows follow the order in which the option entries were iterated; the list is scanned
     * linearly both to clear the selection and to find a row by key.
     */
    private final List<RadioViewRow> rows = new ArrayList<RadioViewRow>();

    public RadioView(final FormField field, final Context context) {
        super(field, context);
        // Bottom margin separates this card from the next field view.
        setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(4));

        final YLayout cont = new YLayout(context);
        cont.view.setBackgroundColor(Color.WHITE);
        cont.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        cont.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(16));
        cont.setFlexDirection(YogaFlexDirection.COLUMN);
        cont.setAlignItems(YogaAlign.STRETCH);
        appendChild(cont);

        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.black");
        captionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        cont.appendChild(captionLbl);

        subcaptionLbl = new TextLayout(context);
        subcaptionLbl.applyStyles("label.darkGray");
        subcaptionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(8));
        cont.appendChild(subcaptionLbl);

        // info link
        if(field.properties.containsKey("infoactivity")){
            // The property holds a class name that is resolved by reflection only when the button
            // is tapped, so a bad name surfaces at click time and not while the view is built.
            final String infoActivity = field.properties.get("infoactivity");

            Y42Button call = new Y42Button(context);
            cont.appendChild(call.getLayout());
            call.setCaption("\ue807");
            call.setButtonText(Strings.get("lzd_info_btn"));
            call.applyCaptionStyles("label.icon.iconCamera.bigIcon.colored");
            call.setOnClickListener(v -> {
                Intent infoActivityJump = null;
                try {
                    // If the class cannot be found the intent stays null and no activity is
                    // started.
                    infoActivityJump = new Intent(context,
                            Class.forName(infoActivity));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("class name: ", "not found");
                    return;
                }
                context.startActivity(infoActivityJump);
            });
        }

        YLayout separator = new YLayout(context);
        separator.setHeight(LayoutDimens.dp(1));
        separator.applyStyles(".lightGrayBackground");
        separator.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(5));
        cont.appendChild(separator);

        // Every row's button gets this same listener, so it finds the tapped row from the clicked
        // view rather than from a captured variable.
        View.OnClickListener onClickListener = v -> {
            Activity activity = (Activity) v.getContext();
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                // Hiding uses this field's own window token and only runs when some view has
                // focus; that focused view then loses focus, so an open text input is closed when
                // an option is picked.
                imm.hideSoftInputFromWindow(RadioView.this.view.getWindowToken(), 0);
                view.clearFocus();
            }

            // Clicks from views that are not LayoutView, or whose layout is not a RadioViewRow,
            // are ignored and write no value.
            if (v instanceof LayoutView) {
                LayoutView lay = (LayoutView) v;
                final YLayout layout = lay.getLayout();
                if (layout instanceof RadioViewRow) {
                    // Deactivating every row before activating the tapped one keeps at most one
                    // row active, which gives single-choice behaviour.
                    for (final RadioViewRow opt : rows) {
                        opt.setActive(false);
                    }

                    RadioViewRow row = (RadioViewRow) layout;
                    row.setActive(true);
                    // The stored value is the row key, not its displayed label: an option entry
                    // "a" -> "label_a" writes "a".
                    getField().getForm().setValue(getField().name, row.key);
                }
            }
        };

        // Only a ScaleFormField produces option rows; any other field shows the caption and
        // subtitle without choices.
        if(field instanceof ScaleFormField){
            ScaleFormField p = (ScaleFormField) field;
            for (Map.Entry<String, String> entry : p.options.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();

                RadioViewRow row = new RadioViewRow(key, val, context);
                // A locked field still renders its rows but attaches no listener, so taps change
                // nothing.
                if (!p.locked) {
                    row.getButton().setOnClickListener(onClickListener);
                }
                rows.add(row);
                cont.appendChild(row);

            }
        }

        // The error block is created after the rows, so it follows the options in the card.
        createErrorBlock(context);
    }

    @Override
    public void applyField(boolean withTransition, boolean writeToField) {
        super.applyField(withTransition, writeToField);
        FormField field = getField();
        if (field == null) {
            return;
        }

        captionLbl.setText2(field.getNiceTitle());
        captionLbl.dirty();

        // Setting display to NONE removes an empty subtitle and its 8dp margin from the layout
        // instead of leaving a blank line.
        if (!field.subtitle.isEmpty()) {
            subcaptionLbl.setDisplay(YogaDisplay.FLEX);
            subcaptionLbl.setText2(field.subtitle);
            subcaptionLbl.dirty();
        } else {
            subcaptionLbl.setDisplay(YogaDisplay.NONE);
        }

        // The selection is resynced only when writeToField is true and the type is "radio";
        // otherwise the rows keep whatever state the taps gave them.
        if (writeToField && field.type.equals("radio")) {
            for (final RadioViewRow row : rows) {
                row.setActive(false);
            }
            // If the value matches no key, for example null or an unknown key, getRow returns null
            // and every row stays inactive.
            RadioViewRow row = getRow(field.value);
            if (row != null) {
                row.setActive(true);
            }
        }
    }

    /**
     * Returns the first row whose key equals val, or null if none does; a null val never matches
     * because equals is called on the row key.
     */
    public RadioViewRow getRow(String val) {
        for (RadioViewRow row : rows) {
            if (row.key.equals(val)) {
                return row;
            }
        }
        return null;
    }
}
