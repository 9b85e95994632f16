package com.elbetec.praxis_app.form.field;

import common.Strings;

import android.content.Context;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.validator.Validator;

import de.elbetec.libs.layout.LayoutView;

import java.util.ArrayList;
import java.util.List;

/**
 * One named value of a Form. The setters return the field so a definition can be chained; the
 * control showing it is built by createViews.
 */
public abstract class Field {

    public String name;
    public String value;
    public String caption = "";
    public String placeholder = "";
    public Control control;
    /** Fields that only show something (captions, infos) and carry no value. */
    public boolean noValue = false;
    public boolean enabled = true;

    private final List<Validator> validators = new ArrayList<>();

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Field setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public Field setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Field addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The caption, or else the translation of the field's name, if there is one. */
    public String getCaption() {
        // An explicit caption wins. The name is used only when it has a translation; otherwise the
        // empty caption is returned.
        return caption.isEmpty() && Strings.has(name) ? Strings.get(name) : caption;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Builds the control of this field kind: XyzField is shown by form.control.XyzControl. The
     * control is kept in {@link #control}.
     */
    public LayoutView createViews(Context context, String controlset) {
        // Only the last word of Control's class name is replaced. Example: a DateField gives
        // com.elbetec.praxis_app.form.control.DateControl. A subclass named without "Field" keeps
        // its own name with no "Control" added.
        String name = Control.class.getName().replaceAll("\\w+$", getClass().getSimpleName().replace("Field", "Control"));
        try {
            control = (Control) Class.forName(name).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no control " + name + " for field " + this.name, e);
        }
        return control;
    }

    /**
     * Runs the validators in the order they were added; the first one that answers with an error
     * key gives the result. Null means the value is valid.
     */
    public Errors isValid(Form form) {
        // Order matters: a TrimValidator changes the value for every validator after it, and only
        // the first error key is kept.
        for (Validator validator : validators) {
            String message = validator.validate(this, form);
            if (message != null) {
                return new Errors(name, message, caption, placeholder);
            }
        }
        return null;
    }
}
