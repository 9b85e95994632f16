package com.elbetec.praxis_app.ui.formrenderer;

import android.app.Activity;
import android.content.Context;

import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormFieldset;
import de.elbetec.libs.forms.FormGroup;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a form as the list of its groups, one FormGroupRow each, marked complete or not at the
 * form's last evaluate (incomplete ones in red while markAsErrors is set); a tap on a row comes as
 * rowClick.
 */
public class FormOverviewLayoutRenderer extends FormRenderer {
    /**
     * Incomplete rows show as errors only while this is set and the apply validates.
     */
    public boolean markAsErrors;
    /**
     * Every row ever made by renderFieldset. Rendering the form again adds its rows once more.
     */
    private final List<FormGroupRow> rows = new ArrayList<>();
    /**
     * A PublishSubject passes on only clicks made after a subscriber joins.
     */
    private final PublishSubject<FormGroupRow> clicks = PublishSubject.create();

    public Observable<FormGroupRow> rowClick() {
        return clicks;
    }

    /** The rows of all groups of the form in one column. */
    public YLayout renderForm(Form2 form, Activity activity) {
        YLayout column = new YLayout(activity);
        // The cast selects the overload that returns the list. Without it this method would call
        // itself forever.
        column.appendChild(renderForm(form, (Context) activity));
        return column;
    }

    @Override
    public List<YLayout> renderForm(Form2 form, Context context) {
        List<YLayout> layouts = new ArrayList<>();
        for (FormFieldset fieldset : form.fieldsets) {
            layouts.addAll(renderFieldset(fieldset, context));
        }
        return layouts;
    }

    @Override
    public List<YLayout> renderFieldset(FormFieldset fieldset, Context context) {
        List<YLayout> layouts = new ArrayList<>();
        for (FormGroup group : fieldset.groups) {
            FormGroupRow row = new FormGroupRow(group, context);
            // Each click emits the row that was tapped.
            row.view.setOnClickListener(v -> clicks.onNext(row));
            rows.add(row);
            layouts.add(row);
        }
        return layouts;
    }

    @Override
    public void applyFields(boolean validate, boolean writeValues) {
        for (FormGroupRow row : rows) {
            // clearErrors passes validate false, so no row is marked red then.
            row.setState(row.group.complete, validate && markAsErrors);
        }
        // A width of 0 means the root has not been laid out yet, so nothing is applied to its
        // children.
        if (rootView != null && rootView.view.getWidth() > 0) {
            rootView.applyToChildren();
        }
    }

    @Override
    public void clearErrors() {
        // Recomputes each row's state without validating, which removes the red marking.
        applyFields(false, false);
    }

    @Override
    public void markErrors(boolean writeValues) {
        applyFields(true, writeValues);
    }
}
