/*
 * Builds a numeric form field from its XML response, reading an optional "hint" attribute that
 * stays empty when absent.
 */
package com.elbetec.praxis_app.extform.fields;

import android.util.Log;

import de.elbetec.libs.forms.FormField;

public class NumberField extends FormField {

    private static final String TAG = "NumberField:";

    public String hint = "";

    public NumberField(xml.XmlResponse response) {
        super(response);

        Log.d(TAG, "draw NumberField");

        if (response.hasAttribute("hint")) { hint=response.getAttribute("hint"); }

    }
}
