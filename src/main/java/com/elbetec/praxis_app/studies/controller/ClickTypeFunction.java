/*
 * Captures a controller, kid id, template id and study so an RxJava map step can hand each dialog
 * ClickType to FormOverviewController.prepareFormUpload and emit what it returns.
 */
package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.DialogHelper;

import io.reactivex.rxjava3.functions.Function;

public final class ClickTypeFunction implements Function {
    public final FormOverviewController controller;
    public final long kidId;
    public final long templateId;
    public final Study study;

    public ClickTypeFunction(FormOverviewController controller, long kidId, long templateId, Study study) {
        this.controller = controller;
        this.kidId = kidId;
        this.templateId = templateId;
        this.study = study;
    }

    @Override
    public final Object apply(Object item) {
        // The argument order differs from the constructor's: kid id, then template id, then study.
        return FormOverviewController.prepareFormUpload(controller, kidId, this.templateId, study, (DialogHelper.ClickType) item);
    }
}
