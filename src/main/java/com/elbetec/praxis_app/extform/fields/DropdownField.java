/*
 * Reads a dropdown field's options and optional hint from its XML response: each child with "val"
 * becomes an option keyed by its "key" attribute, or by its own value when that is missing.
 */
package com.elbetec.praxis_app.extform.fields;

import de.elbetec.libs.forms.FormField;

import java.util.ArrayList;
import java.util.List;

public class DropdownField extends FormField {


    public List<String> values = new ArrayList<>();
    public List<String> keys = new ArrayList<>();
    public String hint = "";

    public DropdownField(xml.XmlResponse response) {
        super(response);

        for (xml.XmlResponse e:response.getChildren("")){

            if (e.hasAttribute("val")){


                String key=e.getAttribute("val");
                String value=e.getAttribute("val");
                if (e.hasAttribute("key")){
                    key=e.getAttribute("key");
                }

                // values and keys stay parallel lists, index i in both belonging to the same
                // option.
                values.add(value);
                keys.add(key);
            }

       }

        if (response.hasAttribute("hint")) { hint=response.getAttribute("hint"); }

    }




}
