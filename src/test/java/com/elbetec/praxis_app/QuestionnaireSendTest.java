package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;

import org.junit.Test;

import common.Strings;
import json.JsonBody;

public class QuestionnaireSendTest extends LoggedInTest {

    @Test
    public void theAnswersReachThePractice() throws Exception {
        FormOverviewController overview = openQuestionnaire();
        // An unanswered form is refused with the incomplete message, and nothing is sent.
        Ui.click(overview, Strings.get("send").toUpperCase());
        assertTrue(Ui.dialogTexts().contains(Strings.get("error_is_incomplete")));

        Ui.click(overview, "Die Nacht");
        FormContentController group = Ui.next(FormContentController.class);
        // "9" goes into the hours field.
        Ui.type(group, "9");
        Ui.click(group, "Oft");
        // Typing again fills the fields in order: hours again, then the reason stored as "why".
        Ui.type(group, "9", "Der Hund");
        Ui.click(group, Strings.get("save").toUpperCase());
        overview = Ui.show(FormOverviewController.class, overview.getIntent()); // back to the overview
        Ui.click(overview, Strings.get("send").toUpperCase());
        // Waits until the backend has the form marked as sent.
        Ui.waitFor(() -> backend.studyForm(EMAIL, 47110, 31).contains("\"sent\":true"));
        JsonBody form = JsonBody.parse(backend.studyForm(EMAIL, 47110, 31));
        assertEquals("Der Hund", form.get("content").get("why").asString());
        assertEquals("11", form.get("content").get("schlaf").asString()); // the score: 9 hours + "often" (2)
    }
}
