/*
 * Drives the questionnaire screens end to end against the backend and account (backend, EMAIL)
 * that LoggedInTest provides. An incomplete form is refused with a dialog. An answered form
 * reaches the server as sent, with the answers and a score. Revoked tokens show the upload error.
 * An overview opened with the set_form_as_sent extra sends the form and marks it sent locally too.
 * answer fills in the night's group, saves it and waits for the server's id before the overview is
 * shown again.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;
import json.JsonBody;

public class QuestionnaireSendTest extends LoggedInTest {

    @Test
    public void theAnswersReachThePractice() throws Exception {
        FormOverviewController overview = openQuestionnaire();
        // Buttons are found by their label in upper case.
        Ui.click(overview, Strings.get("send").toUpperCase());
        assertTrue(Ui.dialogTexts().contains(Strings.get("error_is_incomplete")));

        overview = answer(overview);
        Ui.click(overview, Strings.get("send").toUpperCase());
        // Sending completes in the background, so the test polls the server's stored form until it
        // shows the sent flag.
        Ui.waitFor(() -> backend.studyForm(EMAIL, 47110, 31).contains("\"sent\":true"));
        JsonBody form = JsonBody.parse(backend.studyForm(EMAIL, 47110, 31));
        assertEquals("Der Hund", form.get("content").get("why").asString());
        assertEquals("11", form.get("content").get("schlaf").asString()); // the score: 9 hours + "often" (2)
    }

    @Test
    public void aRefusedSessionShowsTheUploadError() throws Exception {
        FormOverviewController overview = answer(openQuestionnaire());
        // With its tokens revoked, the server refuses the session, so the send fails.
        backend.revokeTokens(EMAIL);
        Ui.click(overview, Strings.get("send").toUpperCase());
        Ui.waitFor(() -> Ui.dialogTexts().contains(Strings.get("study_form_upload_error")));
    }

    @Test
    public void aFormSentByItsMessageStaysSent() throws Exception {
        FormOverviewController overview = answer(openQuestionnaire());
        // The intent is copied, so the extra is added without changing the intent of the overview
        // already shown.
        FormOverviewController sending = Ui.show(FormOverviewController.class, new Intent(overview.getIntent()).putExtra("set_form_as_sent", true));
        // The send button disappearing marks the end of sending; both the server and the locally
        // stored studies are then checked.
        Ui.waitFor(() -> !Ui.shows(sending, Strings.get("send").toUpperCase()));
        assertTrue(backend.studyForm(EMAIL, 47110, 31).contains("\"sent\":true"));
        assertTrue(ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile().get(0).formulars.get(0).sent);
    }

    /** Answers the night's questions (which completes the form), waits until the practice gave the answers an id and goes back to the overview. */
    private static FormOverviewController answer(FormOverviewController overview) throws Exception {
        Ui.click(overview, "Die Nacht");
        FormContentController group = Ui.next(FormContentController.class);
        Ui.type(group, "9");
        Ui.click(group, "Oft");
        Ui.type(group, "9", "Der Hund");
        Ui.click(group, Strings.get("save").toUpperCase());
        StudiesService studies = ServiceLocator.getInstance().get(StudiesService.class);
        // The saved answers first need an id from the server, seen as the first form of some study
        // getting an id above zero.
        Ui.waitFor(() -> studies.loadStudiesFromFile().stream().anyMatch(study -> study.formulars.get(0).id > 0));
        // The overview is opened again with the same intent, so it shows the saved answers.
        return Ui.show(FormOverviewController.class, overview.getIntent());
    }
}
