package com.elbetec.praxis_app.form.field;

/**
 * The first failed check of a field: message is the error key (e.g. "is_empty"); caption and
 * placeholder name the field in the error text.
 */
public class Errors {
    public String fieldName;
    public String message;
    public String caption;
    public String placeholder;

    public Errors(String fieldName, String message, String caption, String placeholder) {
        this.fieldName = fieldName;
        this.message = message;
        // Caption and placeholder become empty instead of null, so the error text can use them
        // without a null check.
        this.caption = caption == null ? "" : caption;
        this.placeholder = placeholder == null ? "" : placeholder;
    }
}
