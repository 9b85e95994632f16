package com.elbetec.praxis_app.form.field;

import android.text.InputType;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A text input; inputType is an android.text.InputType combination for the edit view.
 */
public class StringField extends Field {

    public int inputType = InputType.TYPE_CLASS_TEXT;
    /** Emits the value each time the control changed it. */
    public final PublishSubject<String> changes = PublishSubject.create();

    public StringField(String name, String value) {
        super(name, value);
    }

    /**
     * Returns Field, not StringField, so chained calls after it see only Field's setters.
     */
    public Field setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public void triggerChange() {
        // A null value is sent as the empty string, since an RxJava subject rejects null.
        changes.onNext(value == null ? "" : value);
    }
}
