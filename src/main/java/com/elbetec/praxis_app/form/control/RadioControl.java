/*
 * Renders a radio group for a RadioField, with a fixed-width caption on the left and a column of
 * RadioListItem rows on the right. The rows are built once, on the first setField with a non-null
 * source. Every later setField only refreshes which row is checked. Tapping a row stores its value
 * in the bound field, checks that row, unchecks the rest and emits the row's caption on
 * changedFieldsObservable.
 */
package com.elbetec.praxis_app.form.control;

import common.Strings;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.RadioField;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import java.util.ArrayList;

/**
 * For RadioFields to be correctly rendered, the RadioField.source should not be empty.
 */
public class RadioControl extends Control {

    public RadioControl(Context context) {
        super(context);
    }

    protected YLayout itemsContainer;

    protected TextLayout captionLbl;

    /**
     * Filled once from the first source seen; a later field with a different source keeps these
     * rows.
     */
    protected ArrayList<RadioListItem> items = new ArrayList<>();

    /**
     * Connect this observable to get informed when a RadioField has changed
     */
    public PublishSubject<String> changedFieldsObservable = PublishSubject.create();

    @Override
    protected void createUI() {
        super.createUI();
        YLayout inner = getLayout();
        inner.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dpToPx(16));
        inner.setPadding(YogaEdge.VERTICAL, LayoutDimens.dpToPx(10));
        inner.setFlexDirection(YogaFlexDirection.ROW);
        // Top alignment keeps the caption at the top when the item column grows taller than it.
        inner.setAlignItems(YogaAlign.FLEX_START);

        captionLbl = new TextLayout(getContext());
        captionLbl.setWidth(LayoutDimens.dpToPx(100));
        captionLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dpToPx(10));
        captionLbl.applyStyles("label.black");
        inner.appendChild(captionLbl);

        itemsContainer = new YLayout(getContext());
        inner.appendChild(itemsContainer);
        itemsContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        itemsContainer.setAlignItems(YogaAlign.STRETCH);
        itemsContainer.setFlex(1);
        // The negative vertical margin takes 4dp off the top and the bottom of the item column.
        itemsContainer.setMargin(YogaEdge.VERTICAL, LayoutDimens.dpToPx(-4));
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        // The field named risk_patient hides its caption entirely instead of showing text.
        if (field.name.equals("risk_patient")) {
            captionLbl.setDisplay(YogaDisplay.NONE);
        } else {
            captionLbl.setText2(field.getCaption());
        }
        if (field instanceof RadioField) {
            RadioField radioField = (RadioField) field;

            if (radioField.source != null) {
                if (items.size() == 0) {
                    //if items are empty, generate entries from source list
                    //otherwise just update checked state
                    for (String value : radioField.source) {
                        RadioListItem listItem = new RadioListItem(getContext());
                        itemsContainer.appendChild(listItem.getLayout());

                        if (radioField.useValues) {
                            // With useValues the caption is a translated string whose key is
                            // translateFormat with #1# replaced by the value; format "opt_#1#" and
                            // value "yes", for example, give the key "opt_yes". Otherwise the raw
                            // value is shown.
                            listItem.setCaption(Strings.get(radioField.translateFormat.replace("#1#", value)));
                        } else {
                            listItem.setCaption(value);
                        }

                        listItem.value = value;
                        listItem.setOnClickListener(v -> {
                            RadioListItem clickedItem = (RadioListItem) v;
                            // Walks all rows so that only the clicked one ends up checked; the
                            // field value and the caption event are set before that row is
                            // checked.
                            for (RadioListItem i : items) {
                                if (i.equals(clickedItem)) {
                                    this.field.value = i.value;
                                    // Subscribers receive the row's caption, not its value.
                                    changedFieldsObservable.onNext(clickedItem.caption);
                                    i.setChecked(true);
                                } else {
                                    i.setChecked(false);
                                }
                            }
                        });
                        items.add(listItem);
                    }
                }

                for (RadioListItem item : items) {
                    // Compares the field value with each row's value, so value must be non-null
                    // here; a value that matches no row leaves all rows unchecked.
                    item.setChecked(radioField.value.equals(item.value));
                }
            }
        }
    }
}
