package com.elbetec.praxis_app.studies;

import android.util.Log;

import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionContext;
import common.ServiceLocator;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import json.JsonBody;
import json.JsonBuilder;

import storage.PreferenceStore;

/**
 * The studies the patient takes part in, with their questionnaire forms, kept on the device as the
 * backend sends them: a JSON array of studies (id, name, status, kid_id, formulars), each form
 * with id, title, encrypted, sent, completed, result_text, template_id, xml_template,
 * key_bundle_id and its answers (content).
 */
public class StudiesService {
    private static final String TAG = "ss:";
    private static final String STUDIES_FILE = "studies.json";

    public void clean() {
        LocalStorage.delete(STUDIES_FILE);
    }

    /**
     * Loads all studies with their forms and keeps them on the device. A failed load is emitted as
     * an error and leaves the stored studies and the "studies_sync_required" flag as they are.
     */
    public Observable<String> syncAllForms() {
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/studies", "new_access_token",
                        new ActionContext("sync_studies"))
                .map(context -> {
                    // A JSON answer counts as success even with an error code, so the code is checked too.
                    if (context.status != ActionContext.ResultStatus.SUCCESS || (int) context.get("code") / 100 != 2) {
                        throw new RuntimeException(context.message);
                    }
                    // If the save throws, the error is emitted before the flag is cleared, so the
                    // sync stays required.
                    LocalStorage.saveString(STUDIES_FILE, context.get("json").toString());
                    PreferenceStore.getPreferences().edit().remove("studies_sync_required").apply();
                    Log.d(TAG, "studies stored");
                    return "all forms: synced";
                });
    }

    /** The stored studies with their forms; none before the first sync or when the file cannot be read. */
    public List<Study> loadStudiesFromFile() {
        List<Study> studies = new ArrayList<>();
        String text;
        try {
            // A missing file reads as an empty array, so before the first sync there are no
            // studies.
            text = LocalStorage.fileExists(STUDIES_FILE) ? LocalStorage.readString(STUDIES_FILE) : "[]";
        } catch (IOException e) {
            Log.d(TAG, "cannot read studies: " + e.getMessage());
            return studies;
        }
        for (JsonBody item : JsonBody.parse(text).list()) {
            Study study = new Study();
            study.id = item.get("id").asInt();
            study.name = item.get("name").asString("");
            // Missing numbers become -1, missing texts "" and missing flags false. saveStudies
            // writes them back as they are, so a form read without an id is stored with id -1.
            study.status = (int) item.get("status").asLongOrDefault(-1);
            study.kidId = item.get("kid_id").asLongOrDefault(-1);
            for (JsonBody formItem : item.get("formulars").list()) {
                Form form = new Form();
                form.id = formItem.get("id").asLongOrDefault(-1);
                form.title = formItem.get("title").asString("");
                form.encrypted = formItem.get("encrypted").asBoolean(false);
                form.sent = formItem.get("sent").asBoolean(false);
                form.completed = formItem.get("completed").asBoolean(false);
                form.result_text = formItem.get("result_text").asString("");
                form.template_id = formItem.get("template_id").asLongOrDefault(-1);
                form.xml_template = formItem.get("xml_template").asString("");
                form.keyBundleId = formItem.get("key_bundle_id").asLongOrDefault(-1);
                // Only an object is taken as the answers; any other value leaves the form's
                // content as Form sets it.
                if (formItem.get("content").type == JsonBody.Type.OBJECT) {
                    form.content = formItem.get("content");
                }
                form.setStudy(study);
                study.formulars.add(form);
            }
            studies.add(study);
        }
        return studies;
    }

    /** Stores the studies as loadStudiesFromFile reads them. */
    public void saveStudies(List<Study> studies) {
        // Writes exactly the keys that loadStudiesFromFile reads, so a field added to one must be
        // added to the other, or it is lost on the next save.
        JsonBuilder list = JsonBuilder.array();
        for (Study study : studies) {
            JsonBuilder forms = JsonBuilder.array();
            for (Form form : study.formulars) {
                forms.add(JsonBuilder.object().put("id", form.id).put("title", form.title).put("encrypted", form.encrypted)
                        .put("sent", form.sent).put("completed", form.completed).put("result_text", form.result_text)
                        .put("template_id", form.template_id).put("xml_template", form.xml_template)
                        .put("key_bundle_id", form.keyBundleId).put("content", form.content).build());
            }
            list.add(JsonBuilder.object().put("id", study.id).put("name", study.name).put("status", study.status)
                    .put("kid_id", study.kidId).put("formulars", forms.build()).build());
        }
        try {
            // A failed save is only logged, and the caller is not told.
            LocalStorage.saveString(STUDIES_FILE, list.build().toString());
        } catch (java.io.FileNotFoundException e) {
            Log.e(TAG, "cannot save studies: " + e.getMessage());
        }
    }

    /**
     * Sends a form's answers ({@code POST patient_api/v1/form_contents}): the form's id when it has
     * one, its template, the kid (when one is given), whether it is sent (final) or only saved,
     * complete and encrypted. The result carries the HTTP "code" and, from the answer, the form's
     * id as "formId" (a Long), which a kept form without an id takes.
     */
    public Observable<ActionContext> uploadFormData(JsonBody content, long formId, long templateId, long kidId, boolean sent,
                                                    boolean completed, boolean encrypted, ActionContext context) {
        ActionContext ctx = context != null ? context : new ActionContext("upload_form");
        JsonBuilder formContent = JsonBuilder.object().put("form_template_id", templateId).put("sent", sent)
                .put("completed", completed).put("encrypted", encrypted).put("content", content);
        // Ids of 0 or below, such as the -1 of a form kept without one, are left out of the
        // request.
        if (formId > 0) {
            formContent.put("id", formId);
        }
        // A kid id of 0 or below is left out, so the request names no kid.
        if (kidId > 0) {
            formContent.put("kid_id", kidId);
        }
        ctx.put("request", JsonBuilder.object().put("form_content", formContent.build()).build());
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/form_contents", "new_access_token", ctx)
                .map(result -> {
                    JsonBody json = result.get("json");
                    // An answer without an id passes through without "formId".
                    if (json != null && json.get("id").asLong() != null) {
                        result.put("formId", json.get("id").asLong());
                        // Only a form that had no id takes the new one; forms that already have an
                        // id are not rewritten.
                        if (formId <= 0) {
                            keepFormId(formId, templateId, kidId, json.get("id").asLong());
                        }
                    }
                    return result;
                });
    }

    /** The kept form that had no id takes the one that the practice gave its answers, which later saves and the completion read. */
    private void keepFormId(long formId, long templateId, long kidId, long newId) {
        // Reads, changes and writes back the whole file.
        List<Study> studies = loadStudiesFromFile();
        for (Study study : studies) {
            for (Form form : study.formulars) {
                // Matches by the old id as it was passed (0 or -1), the template and, when a kid
                // is given, the study's kid. Every form that matches takes the new id.
                if (form.id == formId && form.template_id == templateId && (kidId <= 0 || study.kidId == kidId)) {
                    form.id = newId;
                }
            }
        }
        saveStudies(studies);
    }
}
