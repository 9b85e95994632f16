/*
 * Fills both question groups of a study questionnaire and checks the answers stored on the device
 * after the first save. Once the second group is saved, the reopened overview must show the
 * completed hint.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.controller.FormContentController;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.studies.model.Form;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;

public class QuestionnaireGroupTest extends LoggedInTest {

    @Test
    public void theGroupsAreFilledAndSavedAndTheOverviewTellsThatAllIsAnswered() throws Exception {
        FormOverviewController overview = openQuestionnaire();
        Ui.click(overview, "Die Nacht");
        FormContentController group = Ui.next(FormContentController.class);
        // The number goes into the text field; the chosen option "Manchmal" is stored as its value
        // "1", not as its label.
        Ui.type(group, "9");
        Ui.click(group, "Manchmal");
        Ui.click(group, Strings.get("save").toUpperCase());
        assertTrue(group.isFinishing());
        StudiesService studies = ServiceLocator.getInstance().get(StudiesService.class);
        // Answers are read back from the studies file: the first form of the first study.
        Form form = studies.loadStudiesFromFile().get(0).formulars.get(0);
        assertEquals("9", form.content.get("hours").asString());
        assertEquals("1", form.content.get("wakes").asString());

        Ui.waitFor(() -> studies.loadStudiesFromFile().get(0).formulars.get(0).id > 0); // the id that the practice gave the answers
        // The overview is shown anew with the first one's intent so it reflects the saved group.
        Ui.click(Ui.show(FormOverviewController.class, overview.getIntent()), "Der Tag");
        FormContentController day = Ui.next(FormContentController.class);
        Ui.click(day, "Vormittags");
        Ui.click(day, Strings.get("save").toUpperCase());
        FormOverviewController complete = Ui.show(FormOverviewController.class, overview.getIntent());
        assertTrue(Ui.shows(complete, Strings.get("form_completed_hint")));
    }
}
