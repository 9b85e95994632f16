/*
 * Reads a checkbox field's options from its XML response: every child element with a "val"
 * attribute adds one option, and children without it are skipped.
 */
package com.elbetec.praxis_app.extform.fields;

import android.util.Log;

import de.elbetec.libs.forms.FormField;

import java.util.ArrayList;
import java.util.List;

public class CheckboxField extends FormField {

    private static final String TAG = "CheckboxField:";


    public List<String> values = new ArrayList<>();
    public List<String> keys = new ArrayList<>();


    public CheckboxField(xml.XmlResponse response) {
        super(response);

        Log.d(TAG, "draw CheckboxField");
        for (xml.XmlResponse e:response.getChildren("")){

            if (e.hasAttribute("val")){

                String key=e.getAttribute("val");
                String value=e.getAttribute("val");
                if (e.hasAttribute("key")){
                    key=e.getAttribute("key");
                }

                // Both lists grow together, so index i names one option; val="Red" key="r" gives
                // value "Red" and key "r", and without a key attribute both are "Red".
                values.add(value);
                keys.add(key);
            }

       }


    }
}
