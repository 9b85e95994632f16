package de.elbetec.libs.forms;

import java.util.ArrayList;
import java.util.List;

import xml.XmlResponse;

/** A part of a form: its groups (pages) of fields, or its fields without groups. */
public class FormFieldset {
    public final String name;
    public final List<FormGroup> groups = new ArrayList<>();
    /** Every field of the fieldset, those of its groups included, in template order. */
    public final List<FormField> fields = new ArrayList<>();

    /**
     * Fields inside a group are added to the form by FormGroup, direct fields here, so each field
     * reaches form.add exactly once. Children other than group and field are skipped.
     */
    FormFieldset(Form2 form, XmlResponse response) {
        name = response.getAttributeOrDefault("name", "");
        for (XmlResponse child : response.getChildren("")) {
            if (child.name.equals("group")) {
                FormGroup group = new FormGroup(form, child);
                groups.add(group);
                // The group's fields are appended after it is built, which keeps template order.
                fields.addAll(group.fields);
            } else if (child.name.equals("field")) {
                FormField field = FormField.create(child);
                form.add(field);
                fields.add(field);
            }
        }
    }

    /**
     * The first group with this name, or null when none matches.
     */
    public FormGroup getGroup(String name) {
        for (FormGroup group : groups) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }
}
