/*
 * Builds a form field that carries no answer of its own.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.forms.FormField;

public class MetaquestionField extends FormField {

    public MetaquestionField(xml.XmlResponse response) {
        super(response);
        // Set after super() so it holds regardless of what the base constructor did.
        noValue=true;

    }
}
