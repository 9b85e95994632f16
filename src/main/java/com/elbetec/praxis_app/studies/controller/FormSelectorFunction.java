package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;

import de.elbetec.libs.layout.DialogResult;

import t4.Function;

/**
 * Carries the controller, kid id, study and form into a callback that maps a DialogResult to
 * FormOverviewController.confirmFormSend and returns its result unchanged.
 */
public final class FormSelectorFunction implements Function {
    public final FormOverviewController controller;
    public final long kidId;
    public final Study study;
    public final Form form;

    public FormSelectorFunction(FormOverviewController controller, long kidId, Study study, Form form) {
        this.controller = controller;
        this.kidId = kidId;
        this.study = study;
        this.form = form;
    }

    @Override
    public final Object apply(Object item) {
        return FormOverviewController.confirmFormSend(controller, kidId, this.study, form, (DialogResult) item);
    }
}
