/*
 * Tests the rules of the first form template in the bundled study.json through Form2: required and
 * range checks on single fields, a question that counts toward completeness only once an answer
 * asks for it, validity per group, and how a day-mode duration picker renders. readTemplate runs
 * before each test and builds a fresh Form2, so values set in one test never reach another. The
 * Robolectric runner supplies the Android application that FieldView needs as its context.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elbetec.praxis_app.ui.formrenderer.fields.FieldView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.Backend;
import common.Strings;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormGroup;
import json.JsonBody;

/** The rules of a questionnaire (the template of backend/study.json). */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    private Form2 form;

    @Before
    public void readTemplate() throws Exception {
        // The resource is looked up beside Backend's class and decoded as UTF-8, so titles with
        // umlauts such as "schläft" match the expected texts.
        String study = new String(Backend.class.getResourceAsStream("study.json").readAllBytes(), "UTF-8");
        // get and at yield NULL bodies on a missing path, so a study without formulars hands Form2
        // null here rather than throwing.
        form = new Form2(JsonBody.parse(study).get("formulars").at(0).get("xml_template").asString());
    }

    @Test
    public void aRequiredQuestionNeedsAnAnswerInItsRange() {
        // With no answer yet, the error is the empty-field message formatted with the question's
        // title.
        assertEquals(Strings.format("error_is_empty", new String[]{"Wie viele Stunden schläft Ihr Kind?"}), form.getField("hours").getFirstNiceError());
        // 30 lies outside the range the template gives the field, so the message changes from
        // empty to out of range.
        form.setValue("hours", "30");
        assertEquals(Strings.get("error_out_of_range"), form.getField("hours").getFirstNiceError());
        form.setValue("hours", "viel");
        assertFalse(form.getField("hours").isValid());
        form.setValue("hours", "9");
        assertNull(form.getField("hours").getFirstNiceError());
        assertTrue(form.getField("note").isValid()); // not required
    }

    @Test
    public void aHiddenQuestionCountsOnlyWhenItsConditionHolds() {
        form.setValues(Map.of("hours", "9", "wakes", "1"));
        form.evaluate();
        assertTrue(form.isComplete());
        // The value "2" ("often") makes "why" count, so the form stays incomplete until it has an
        // answer.
        form.setValue("wakes", "2"); // "often" asks what wakes the child
        form.evaluate();
        assertFalse(form.isComplete());
        form.setValue("why", "Der Hund");
        form.evaluate();
        assertTrue(form.isComplete());
        // getValues keeps the template's order and lists unanswered fields as empty strings.
        assertEquals("{hours=9, wakes=2, why=Der Hund, naps=, note=}", form.getValues().toString());
    }

    @Test
    public void aDurationShowsTheUnitsAboveTheOnesPicked() {
        Form2 days = new Form2("<form version=\"3\"><fieldset name=\"main\"><group name=\"g\" title=\"G\">"
                + "<field name=\"since\" type=\"durationpicker\" mode=\"day\" title=\"Seit wann?\"/></group></fieldset></form>");
        // 400 days splits as 365 + 30 + 5, which gives one year, one month and five days.
        days.setValue("since", "400");
        View view = FieldView.create(days.getField("since"), RuntimeEnvironment.getApplication()).view;
        assertTrue(Ui.texts(view).contains("1 Jahr u. 1 Monat u. 5 Tage"));
    }

    @Test
    public void aGroupIsValidWhileAnotherIsNot() {
        form.setValue("naps", "a");
        FormGroup day = form.getFieldset("main").getGroup("day"), night = form.getFieldset("main").getGroup("night");
        // validate is called for each group before its isValid is read. With only naps set, day is
        // valid while night is not, and evaluate then marks day complete while the whole form
        // stays incomplete.
        day.validate();
        night.validate();
        assertTrue(day.isValid());
        assertFalse(night.isValid());
        form.evaluate();
        assertTrue(day.complete);
        assertFalse(form.isComplete());
    }
}
