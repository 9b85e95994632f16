/*
 * Turns a form into a flat list of (kind, text) pairs, where the kind is title, question or text,
 * and then draws that list top to bottom onto pages. A new page starts whenever the next block
 * would cross the bottom margin. addFields and answer supply the question and answer pairs; the
 * kind picks the font, the space above and whether a rule is drawn under the block.
 */
package com.elbetec.praxis_app.utils;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.elbetec.praxis_app.extform.fields.CheckboxField;

import common.Strings;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.FormFieldset;
import de.elbetec.libs.forms.FormGroup;

import formfields.ScaleFormField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes a questionnaire with its answers as a PDF file (A4 pages, as many as it takes) into the
 * app's external files folder, which the file provider shares.
 */
public class PdfExporter {
    /**
     * Page size in points of 1/72 inch, the size of A4; text wraps at 595 - 2 * 40 = 515 points.
     */
    private static final int WIDTH = 595;
    private static final int HEIGHT = 842;
    private static final int MARGIN = 40;

    /**
     * The file "<name>.pdf" with the date, each group's title and each shown question with its
     * answer (an option's or checkbox's text, not its key); withScores adds the scores at the end.
     */
    public static File exportToPDF(String name, boolean withScores, Form2 form, Activity activity, int studyId) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"title", name});
        lines.add(new String[]{"text", new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(new Date())});
        for (FormFieldset fieldset : form.fieldsets) {
            // A fieldset without groups adds its own fields; one with groups adds only its groups'
            // fields, each under its group title.
            if (fieldset.groups.isEmpty()) {
                addFields(lines, fieldset.fields);
            }
            for (FormGroup group : fieldset.groups) {
                lines.add(new String[]{"title", group.title});
                addFields(lines, group.fields);
            }
        }
        if (withScores) {
            // The score summary is a single title entry, so it is drawn bold and underlined like a
            // heading.
            lines.add(new String[]{"title", Utils.getScoreStringBuilder(Utils.calculateScores(form)).toString()});
        }

        PdfDocument document = new PdfDocument();
        TextPaint bold = new TextPaint();
        bold.setTextSize(14);
        bold.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Copying the bold paint and then changing size and typeface keeps its other settings for
        // the 11-point text.
        TextPaint plain = new TextPaint(bold);
        plain.setTextSize(11);
        plain.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        Paint line = new Paint();
        line.setStrokeWidth(1);

        int pageNumber = 1;
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create());
        int y = MARGIN;
        for (String[] entry : lines) {
            StaticLayout text = new StaticLayout(entry[1], entry[0].equals("title") ? bold : plain, WIDTH - 2 * MARGIN,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
            // Gap above the block: 16 before a title, 10 before a question, 2 before an answer or
            // the date.
            int space = entry[0].equals("title") ? 16 : entry[0].equals("question") ? 10 : 2;
            // Example: at y = 780, a question 40 high needs 780 + 10 + 40 = 830, more than 842 -
            // 40 = 802, so it moves to a new page.
            if (y + space + text.getHeight() > HEIGHT - MARGIN) {
                document.finishPage(page);
                page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, ++pageNumber).create());
                // Set so that adding the gap below puts the first block of a new page exactly at
                // the top margin.
                y = MARGIN - space;
            }
            y += space;
            Canvas canvas = page.getCanvas();
            // translate moves the layout's origin to the block's top left, and restore undoes it
            // so that the rule is drawn in page coordinates.
            canvas.save();
            canvas.translate(MARGIN, y);
            text.draw(canvas);
            canvas.restore();
            y += text.getHeight();
            if (entry[0].equals("title")) {
                // The rule sits 2 points below the title and is not added to y; the next block's
                // gap keeps text clear of it.
                canvas.drawLine(MARGIN, y + 2, WIDTH - MARGIN, y + 2, line);
            }
        }
        // The last page is still open after the loop and must be finished before the document is
        // written.
        document.finishPage(page);

        // The name becomes a file name, e.g. "Fragebogen Übung" gives "Fragebogen_Uebung.pdf"; an
        // existing file of that name is overwritten.
        File file = new File(activity.getExternalFilesDir(null), Utils.normalizeGermanString(name, true) + ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } finally {
            // finally closes the document even when writing fails.
            document.close();
        }
        return file;
    }

    private static void addFields(List<String[]> lines, List<FormField> fields) {
        for (FormField field : fields) {
            // Disabled fields are left out, title and answer alike.
            if (field.disabled) {
                continue;
            }
            lines.add(new String[]{"question", field.title});
            if (!field.noValue) {
                // A missing or empty answer prints as a dash, so answer() is only reached with a
                // non-empty value.
                lines.add(new String[]{"text", field.value == null || field.value.isEmpty() ? "–" : answer(field)});
            }
        }
    }

    private static String answer(FormField field) {
        // A scale answer that is one of its option keys prints as the option's translated text;
        // any other value falls through and prints as it is.
        if (field instanceof ScaleFormField && ((ScaleFormField) field).options.containsKey(field.value)) {
            return Strings.get(((ScaleFormField) field).options.get(field.value));
        }
        if (field instanceof CheckboxField) {
            CheckboxField checkboxes = (CheckboxField) field;
            List<String> texts = new ArrayList<>();
            // The value is a comma-separated list of keys, and keys and values are parallel lists.
            // For example, "a,c" with keys [a, b, c] prints the translated values 0 and 2, joined
            // by ", "; an unknown key prints as itself.
            for (String key : field.value.split(",")) {
                int index = checkboxes.keys.indexOf(key);
                texts.add(index >= 0 ? Strings.get(checkboxes.values.get(index)) : key);
            }
            return String.join(", ", texts);
        }
        return field.value;
    }
}
