/*
 * Exports the answers of the opened questionnaire as a PDF. After the dialog is confirmed, a
 * viewer intent of type application/pdf must start, and the file in the app's external files
 * directory must begin with the PDF header.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elbetec.praxis_app.studies.controller.FormOverviewController;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import common.Strings;

public class QuestionnairePdfTest extends LoggedInTest {

    @Test
    public void theAnswersAreWrittenAsPdf() throws Exception {
        FormOverviewController overview = openQuestionnaire();
        Ui.click(overview, "\ue415");
        Ui.clickDialog(Strings.get("yes"));
        Intent viewer = Ui.nextIntent();
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(overview.getExternalFilesDir(null), "Schlafstudie_Fragebogen_zum_Schlaf.pdf");
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare exactly with
        // "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
