package de.elbetec.libs.forms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xml.XmlResponse;

/**
 * A form built from its XML template:
 * {@code <form version="..."><fieldset name="main"><group name="..." title="..."><field .../>...}
 * (a fieldset may also hold its fields without groups). The answers are the fields' values; a
 * field with showif="other=value" is hidden (disabled) while the other field has another value.
 * A template that is no XML gives a form without fieldsets.
 */
public class Form2 {
    public FormRenderer renderer;
    public boolean sent;
    public String version = "";
    public final List<FormFieldset> fieldsets = new ArrayList<>();
    /**
     * Kept in template order, so getValues lists answers as the template does; a later field with
     * the same name replaces the earlier one in its first place.
     */
    final Map<String, FormField> fields = new LinkedHashMap<>();
    private boolean complete;

    public Form2(String xml) {
        // No XML gives null here, and so a form without fieldsets.
        XmlResponse root = XmlResponse.parse(xml);
        if (root != null) {
            version = root.getAttributeOrDefault("version", "");
            for (XmlResponse fieldset : root.getChildren("fieldset")) {
                fieldsets.add(new FormFieldset(this, fieldset));
            }
        }
        // showif depends on the template's values, so visibility is set once while loading.
        updateVisibility();
    }

    void add(FormField field) {
        // The name is the key: a second field with the same name takes the first one's place.
        field.form = this;
        fields.put(field.name, field);
    }

    public FormField getField(String name) {
        return fields.get(name);
    }

    public FormFieldset getFieldset(String name) {
        for (FormFieldset fieldset : fieldsets) {
            if (fieldset.name.equals(name)) {
                return fieldset;
            }
        }
        return null;
    }

    /** The answers by field name; captions, texts and other fields without a value are left out. */
    public Map<String, String> getValues() {
        Map<String, String> values = new LinkedHashMap<>();
        for (FormField field : fields.values()) {
            // Hidden (disabled) fields still give their value; only captions and texts are left
            // out.
            if (!field.noValue) {
                values.put(field.name, field.value);
            }
        }
        return values;
    }

    /** Takes the stored answers of the fields the form has, as text. */
    public void setValues(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            FormField field = fields.get(entry.getKey());
            // Names the form lacks and null values are skipped; a skipped field keeps its template
            // value. A number 5 is stored as "5".
            if (field != null && entry.getValue() != null) {
                field.value = String.valueOf(entry.getValue());
            }
        }
        // Visibility is worked out once, after all values are in.
        updateVisibility();
    }

    public void setValue(String name, String value) {
        setFieldValue(name, value);
    }

    /** A field's new answer; the fields whose visibility depends on it are shown or hidden at once. */
    public void setFieldValue(String name, String value) {
        FormField field = fields.get(name);
        if (field == null) {
            return;
        }
        field.value = value;
        // The renderer only redraws when a field's visibility changed; without a renderer only the
        // fields change.
        if (updateVisibility() && renderer != null) {
            renderer.applyFields(false, false);
        }
    }

    /** Recomputes the visibility of the fields and the completion of the groups and the form. */
    public void evaluate() {
        updateVisibility();
        // An empty form counts as complete.
        complete = true;
        for (FormFieldset fieldset : fieldsets) {
            for (FormGroup group : fieldset.groups) {
                // A group's completion is kept on the group; the form's comes from the fieldset's
                // own fields only.
                group.complete = group.check();
            }
            for (FormField field : fieldset.fields) {
                complete &= field.isValid();
            }
        }
    }

    /** Whether every shown question was answered as its rules ask, at the last evaluate. */
    public boolean isComplete() {
        return complete;
    }

    public boolean isCompleted() {
        return complete;
    }

    private boolean updateVisibility() {
        boolean changed = false;
        for (FormField field : fields.values()) {
            String condition = field.properties.get("showif");
            // Only a condition with "=" counts; other fields keep their disabled state from the
            // template.
            if (condition != null && condition.contains("=")) {
                FormField other = fields.get(condition.substring(0, condition.indexOf('=')));
                // Split at the first '=': showif="smoker=yes" hides the field unless smoker's
                // value is exactly "yes"; an unknown field name always hides it.
                boolean hidden = other == null || !condition.substring(condition.indexOf('=') + 1).equals(other.value);
                // Tells the caller whether anything must be redrawn.
                changed |= hidden != field.disabled;
                field.disabled = hidden;
            }
        }
        return changed;
    }
}
