package de.elbetec.libs.forms;

import android.content.Context;

import de.elbetec.libs.layout.YLayout;

import java.util.List;

/** Turns a form into layouts and shows its answers and errors on them. */
public abstract class FormRenderer {
    /**
     * Null until setRootView is called; subclasses have to allow for that before laying out again.
     */
    protected YLayout rootView;

    /** The screen's root, laid out again when fields show, hide or change their errors. */
    public void setRootView(YLayout rootView) {
        this.rootView = rootView;
    }

    public abstract List<YLayout> renderForm(Form2 form, Context context);

    public abstract List<YLayout> renderFieldset(FormFieldset fieldset, Context context);

    /**
     * Shows the fields again: with validate, the errors of the fields with an answer; with
     * writeValues, the answers in the inputs.
     */
    public abstract void applyFields(boolean validate, boolean writeValues);

    public abstract void clearErrors();

    /** Shows the errors of the fields (and, for an overview, of its groups). */
    public void markErrors() {
        // Errors are shown, but the inputs keep what they hold.
        markErrors(false);
    }

    /** As markErrors(), with writeValues as in applyFields. */
    public abstract void markErrors(boolean writeValues);
}
