/*
 * Builds a country picker field from its XML response, reading an optional "hint" attribute that
 * stays the empty string when absent.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.forms.FormField;

public class CountryPickerFied extends FormField {

    public String hint = "";

    public CountryPickerFied(xml.XmlResponse response) {
        super(response);

        if (response.hasAttribute("hint")) {
            hint = response.getAttribute("hint");
        }
    }
}
