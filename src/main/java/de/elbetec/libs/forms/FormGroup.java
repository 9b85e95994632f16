package de.elbetec.libs.forms;

import java.util.ArrayList;
import java.util.List;

import xml.XmlResponse;

/** A group of questions, shown as one row of the overview and one page of the editor. */
public class FormGroup {
    public final String name;
    public final String title;
    public final List<FormField> fields = new ArrayList<>();
    /** Whether every shown question of the group is answered, at the form's last evaluate. */
    public boolean complete;
    private boolean valid;

    FormGroup(Form2 form, XmlResponse response) {
        name = response.getAttributeOrDefault("name", "");
        title = response.getAttributeOrDefault("title", "");
        // Only field children are read; any other child is skipped.
        for (XmlResponse child : response.getChildren("field")) {
            FormField field = FormField.create(child);
            form.add(field);
            fields.add(field);
        }
    }

    /**
     * An empty group counts as valid; otherwise this stops at the first invalid field.
     */
    boolean check() {
        for (FormField field : fields) {
            if (!field.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * isValid reports this stored result until the next validate, so a group never validated reads
     * false.
     */
    public void validate() {
        valid = check();
    }

    public boolean isValid() {
        return valid;
    }
}
