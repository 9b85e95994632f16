package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects form fields in order. The built map is sent as a form body, or as the query of a GET.
 */
public class FormBuilder {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public static FormBuilder create() {
        return new FormBuilder();
    }

    public FormBuilder add(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return fields;
    }
}
