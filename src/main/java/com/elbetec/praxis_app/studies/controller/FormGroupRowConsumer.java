/*
 * Captures a controller, kid id, template id and study id so an RxJava subscriber can open each
 * emitted FormGroupRow through FormOverviewController.openFormGroup.
 */
package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import io.reactivex.rxjava3.functions.Consumer;

public final class FormGroupRowConsumer implements Consumer {
    public final FormOverviewController controller;
    public final long kidId;
    public final long templateId;
    public final int studyId;

    public FormGroupRowConsumer(FormOverviewController controller, long kidId, long templateId, int studyId) {
        this.controller = controller;
        this.kidId = kidId;
        this.templateId = templateId;
        this.studyId = studyId;
    }

    @Override
    public final void accept(Object item) {
        // Any item that is not a FormGroupRow makes the cast throw ClassCastException.
        FormOverviewController.openFormGroup(controller, kidId, this.templateId, studyId, (FormGroupRow) item);
    }
}
