package de.elbetec.libs.forms;

import com.elbetec.praxis_app.extform.fields.CheckboxField;
import com.elbetec.praxis_app.extform.fields.CountryPickerFied;
import com.elbetec.praxis_app.extform.fields.DropdownField;
import com.elbetec.praxis_app.extform.fields.MetaquestionField;
import com.elbetec.praxis_app.extform.fields.NumberField;

import common.Strings;

import formfields.LinkFormField;
import formfields.ScaleFormField;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.XmlResponse;

/**
 * One question of a form template, read from its {@code <field>} element: the attributes name,
 * type, control, mode, title, subtitle, value, disabled, locked and resolution, and every attribute
 * again in properties (e.g. required="true", min, max, hint, showif="otherField=value").
 * Captions and texts hold no value.
 */
public class FormField {
    public String name;
    public String type;
    public String control;
    public String mode;
    public String title;
    public String subtitle;
    public String value;
    /**
     * Holds every attribute, also those copied into the fields below.
     */
    public Map<String, String> properties = new LinkedHashMap<>();
    public boolean disabled;
    public boolean noValue;
    public boolean locked;
    /** The step of a picker or slider, at least 1. */
    public int resolution;

    Form2 form;

    public FormField(XmlResponse response) {
        properties.putAll(response.getAttributes());
        name = response.getAttributeOrDefault("name", "");
        type = response.getAttributeOrDefault("type", "string");
        control = response.getAttributeOrDefault("control", "");
        mode = response.getAttributeOrDefault("mode", "");
        // Without a title attribute, the element's text is the title.
        title = response.getAttributeOrDefault("title", response.text);
        subtitle = response.getAttributeOrDefault("subtitle", "");
        value = response.getAttributeOrDefault("value", "");
        // Only the exact text "true" counts.
        disabled = "true".equals(properties.get("disabled"));
        locked = "true".equals(properties.get("locked"));
        // A resolution that is no integer throws NumberFormatException; 0 or below becomes 1.
        resolution = Math.max(1, Integer.parseInt(response.getAttributeOrDefault("resolution", "1")));
        // Captions and texts are left out of the answers and never break a rule.
        noValue = type.equals("caption") || type.equals("text");
    }

    /** The field of the element's type: options, checkboxes, numbers, links and the others. */
    static FormField create(XmlResponse response) {
        // The same default type as the constructor's, so an untyped element is a plain FormField.
        switch (response.getAttributeOrDefault("type", "string")) {
            case "radio":
            case "radioscala":
                return new ScaleFormField(response);
            case "checkbox":
                return new CheckboxField(response);
            case "number":
                return new NumberField(response);
            case "dropdown":
                return new DropdownField(response);
            case "countrypicker":
                return new CountryPickerFied(response);
            case "metaquestion":
                // A metaquestion with link children becomes a link field.
                return response.getChildren("link").isEmpty() ? new MetaquestionField(response) : new LinkFormField(response);
            default:
                return new FormField(response);
        }
    }

    public Form2 getForm() {
        return form;
    }

    /** The title, with a star when an answer is required. */
    public String getNiceTitle() {
        // E.g. a required "Age" reads "Age *".
        return "true".equals(properties.get("required")) ? title + " *" : title;
    }

    public boolean isValid() {
        return error() == null;
    }

    /** The text of the first rule the value breaks (translation "error_<rule>"), or null. */
    public String getFirstNiceError() {
        String error = error();
        // E.g. "is_empty" for the title "Age" gives the text of "error_is_empty" with "Age" in its
        // placeholder, or the key itself when no translation exists.
        return error == null ? null : Strings.format("error_" + error, new String[]{title});
    }

    /**
     * The rule the value breaks: "is_empty" for a required field without an answer, "invalid_format"
     * for a number that is none, "out_of_range" for one outside min..max. Hidden fields and fields
     * without a value break none.
     */
    String error() {
        // Hidden fields never break a rule, so they cannot keep the form from being complete.
        if (noValue || disabled) {
            return null;
        }
        // A value of blanks only counts as empty.
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return "true".equals(properties.get("required")) ? "is_empty" : null;
        }
        if (type.equals("number")) {
            double number;
            try {
                // A decimal comma is accepted: "1,5" reads as 1.5.
                number = Double.parseDouble(text.replace(',', '.'));
            } catch (NumberFormatException e) {
                return "invalid_format";
            }
            // min and max are inclusive: with max="10", 10 passes and 10.5 is out of range. Both
            // must be numbers written with a dot, or parseDouble throws from here.
            if ((properties.containsKey("min") && number < Double.parseDouble(properties.get("min")))
                    || (properties.containsKey("max") && number > Double.parseDouble(properties.get("max")))) {
                return "out_of_range";
            }
        }
        return null;
    }
}
