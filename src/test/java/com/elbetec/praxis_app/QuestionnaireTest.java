/*
 * Opens the questionnaire from its message and checks that the overview lists its title, both
 * group names and the send button, upper-cased as displayed.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.studies.controller.FormOverviewController;

import org.junit.Test;

public class QuestionnaireTest extends LoggedInTest {

    @Test
    public void theQuestionnaireOpensFromItsMessage() throws Exception {
        FormOverviewController overview = openQuestionnaire();
        Ui.waitFor(() -> Ui.texts(overview).contains("Die Nacht"));
        assertTrue(Ui.texts(overview).containsAll(java.util.List.of("Fragebogen zum Schlaf", "Der Tag", common.Strings.get("send").toUpperCase())));
    }
}
