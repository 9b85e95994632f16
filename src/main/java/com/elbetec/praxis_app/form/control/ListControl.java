/*
 * Shows a list field as a tappable row made of a caption, the current selection and a trailing
 * arrow icon, and opens ListVariantsActivity so the user can pick values. A tap packs the field's
 * name, its current value or values and its display options into Intent extras, plus either the
 * list data itself or the class name of its source. Because startActivityForResult is used, the
 * picked result goes to the hosting Activity under request code 1, not to this control. setField
 * redraws the selection text and must run after createUI.
 */
package com.elbetec.praxis_app.form.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.google.gson.Gson;
import com.elbetec.praxis_app.form.control.list.ListVariantsActivity;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import java.util.ArrayList;
import java.util.HashSet;

public class ListControl extends Control {

    public ListControl(Context context) {
        super(context);
    }

    protected TextLayout captionLbl;

    protected TextLayout valueLbl;

    @Override
    protected void createUI() {
        super.createUI();
        YLayout inner = getLayout();
        inner.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(16));
        inner.setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(10));
        inner.setFlexDirection(YogaFlexDirection.ROW);
        inner.setAlignItems(YogaAlign.CENTER);

        captionLbl = new TextLayout(getContext());
        captionLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dpToPx(10));
        captionLbl.applyStyles("label.black");
        inner.appendChild(captionLbl);

        valueLbl = new TextLayout(getContext());
        // One line, cut with an ellipsis at the end, so a long value never makes the row taller;
        // flex 1 below gives this label the width between the caption and the arrow.
        valueLbl.getTextView().setEllipsize(TextUtils.TruncateAt.END);
        valueLbl.getTextView().setMaxLines(1);
        valueLbl.applyStyles("label.rightAligned");
        valueLbl.setFlex(1);
        inner.appendChild(valueLbl);

        TextLayout arrowLbl = new TextLayout(getContext());
        arrowLbl.applyStyles("label.icon.gray");
        inner.appendChild(arrowLbl);
        arrowLbl.setWidth(LayoutDimens.dpToPx(24));
        arrowLbl.setHeight(LayoutDimens.dpToPx(24));
        // The negative right margin pulls the 24dp arrow 8dp into the row's right padding.
        arrowLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dpToPx(-8));
        arrowLbl.setText2("\ue315");

        // The listener sits on the whole control, so a tap anywhere on the row opens the picker;
        // non-ListField fields ignore the tap. The context must be an Activity, or the cast before
        // startActivityForResult throws ClassCastException.
        setOnClickListener(v -> {
            if (field instanceof ListField) {
                ListField listField = (ListField) field;
                Intent intent = new Intent(getContext(), ListVariantsActivity.class);
                intent.putExtra("field", listField.name);
                intent.putExtra("value", listField.value);
                intent.putExtra("canAdd", listField.canAdd);
                intent.putExtra("pickerTitle", listField.pickerTitle);
                intent.putExtra("filterTitle", listField.filterTitle);
                intent.putExtra("listCaption", listField.listCaption);
                intent.putExtra("listSubcaption", listField.listSubcaption);
                intent.putExtra("fieldPlaceholder", listField.addItemPlaceholder);
                intent.putExtra("isMultiple", listField.isMultiple);

                // Multiple selection also sends the value set as JSON text in "values", serialized
                // as a HashSet, next to the single "value" extra.
                if (listField.isMultiple) {
                    String tmp = new Gson().toJson(listField.values, HashSet.class);
                    Log.d("Form.Control", "put values: " + tmp);
                    intent.putExtra("values", tmp);
                }

                if (listField.listSource != null) {
                    // A serializable source ships its data as a JSON array together with its split
                    // separator and prefix; any other source sends only its class name.
                    if (listField.listSource.serializable) {
                        intent.putExtra("source", new Gson().toJson(listField.listSource.getData(), ArrayList.class));
                        intent.putExtra("splitSeparator", listField.listSource.splitSeparator);
                        intent.putExtra("prefix", listField.listSource.prefix);
                    } else {
                        intent.putExtra("listSourceClass", listField.listSource.getClass().getName());
                    }
                }

                ((Activity) getContext()).startActivityForResult(intent, 1);
            }
        });

    }


    @Override
    public void setField(Field field) {
        super.setField(field);
        String caption = field.getCaption();
        captionLbl.setText2(caption);
        // The caption is set for every field type, but the value label is only touched for a
        // ListField.
        if (this.field instanceof ListField) {
            ListField listField = (ListField) this.field;

            // One selected value is shown as itself, and several as their count, e.g. 3 values
            // show "3". With no values the label is cleared.
            if (listField.isMultiple) {
                if (listField.values.size() == 1) {
                    valueLbl.setText2(listField.values.iterator().next());
                } else if (listField.values.size() > 1) {
                    valueLbl.setText2(listField.values.size() + "");
                } else {
                    valueLbl.setText2("");
                }

            } else {
                valueLbl.setText2(this.field.value);
            }

            // A non-null valueCaption always replaces the text chosen above; with three values,
            // for example, the label shows valueCaption instead of "3".
            if (listField.valueCaption != null) {
                valueLbl.setText2(listField.valueCaption);
                Log.d("ListControl", valueLbl.toString());
            }
        }
    }
}
