package formfields;

import de.elbetec.libs.forms.FormField;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.XmlResponse;

/**
 * A choice among options, {@code <option key="1" val="text"/>} in template order (the key is the
 * answer, val the shown text or its translation key; without a key val is both), with the texts at
 * both ends of a scale (minText, maxText).
 */
public class ScaleFormField extends FormField {
    public Map<String, String> options = new LinkedHashMap<>();
    public String minText;
    public String maxText;

    public ScaleFormField(XmlResponse response) {
        super(response);
        for (XmlResponse option : response.getChildren("option")) {
            // Without val, the element's text is used.
            String val = option.getAttributeOrDefault("val", option.text);
            // A repeated key keeps its first place and takes the last text.
            options.put(option.getAttributeOrDefault("key", val), val);
        }
        // Missing ends come out as empty text, not null.
        minText = response.getAttributeOrDefault("minText", "");
        maxText = response.getAttributeOrDefault("maxText", "");
    }
}
