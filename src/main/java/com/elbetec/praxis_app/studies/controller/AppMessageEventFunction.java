/*
 * Captures a controller, kid id, study and template id so an RxJava map step can pass each
 * AppMessageEvent, with those values, to FormOverviewController.uploadSentFormEvent and emit what
 * it returns.
 */
package com.elbetec.praxis_app.studies.controller;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.studies.model.Study;

import io.reactivex.rxjava3.functions.Function;

public final class AppMessageEventFunction implements Function {
    public final FormOverviewController controller;
    public final long kidId;
    public final Study study;
    public final long templateId;

    public AppMessageEventFunction(FormOverviewController controller, long kidId, Study study, long templateId) {
        this.controller = controller;
        this.kidId = kidId;
        this.study = study;
        this.templateId = templateId;
    }

    @Override
    public final Object apply(Object item) {
        // The raw cast fails with ClassCastException on any other item type.
        return FormOverviewController.uploadSentFormEvent(controller, templateId, this.study, kidId, (AppMessageEvent) item);
    }
}
