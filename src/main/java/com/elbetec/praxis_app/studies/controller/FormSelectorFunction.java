package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;

import de.elbetec.libs.layout.BusyClick;

import io.reactivex.rxjava3.functions.Function;

/**
 * Carries the controller, template id, study and form into a callback that maps a BusyClick to
 * FormOverviewController.confirmFormSend and returns its result unchanged.
 */
public final class FormSelectorFunction implements Function {
    public final FormOverviewController controller;
    public final long templateId;
    public final Study study;
    public final Form form;

    public FormSelectorFunction(FormOverviewController controller, long templateId, Study study, Form form) {
        this.controller = controller;
        this.templateId = templateId;
        this.study = study;
        this.form = form;
    }

    @Override
    public final Object apply(Object item) {
        return FormOverviewController.confirmFormSend(controller, templateId, this.study, form, (BusyClick) item);
    }
}
