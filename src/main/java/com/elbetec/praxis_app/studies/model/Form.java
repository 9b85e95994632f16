/*
 * Mutable record for a study form: identifiers, flags, XML template and JSON answers, plus a weak
 * link back to its Study.
 */
package com.elbetec.praxis_app.studies.model;

import json.JsonBody;
import json.JsonBodyFactory;

import java.lang.ref.WeakReference;

public class Form {
    public long id = -1;
    public String title = "";
    public boolean encrypted = false;
    public boolean sent = false;
    public boolean completed = false;
    public String result_text = "";
    public long template_id = -1;
    public String xml_template = "";
    public long keyBundleId = -1;

    public JsonBody content = JsonBodyFactory.getInstance().create();
    private WeakReference<Study> study;

    public Study getStudy() {
        // Throws NullPointerException if setStudy was never called, and returns null once the
        // Study has been collected.
        return study.get();
    }

    public void setStudy(Study study) {
        this.study = new WeakReference<>(study);
    }
}
