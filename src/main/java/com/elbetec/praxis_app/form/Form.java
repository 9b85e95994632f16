/*
 * Holds an ordered set of named fields, builds their controls into one vertical Yoga layout, and
 * collects validation errors. Fields live in a LinkedHashMap, so insertion order decides both
 * layout order and error order. Controls are made lazily in createYlayouts and reused on later
 * rebuilds. Errors change only in validate, so it must run before isValid or getFirstError report
 * anything.
 */
package com.elbetec.praxis_app.form;

import common.Strings;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.field.DateTimeField;
import com.elbetec.praxis_app.form.field.Errors;
import com.elbetec.praxis_app.form.field.Field;

import de.elbetec.libs.layout.LayoutView;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class Form {


    private static final String TAG = "Form";
    /**
     * Passed to each field's createViews when its control is first built.
     */
    public String controlset = null;

    private Map<String,Field> fields=new LinkedHashMap<>();
    private Map<String,Errors> errors=new LinkedHashMap<>();

    private YLayout formLayout;


    /**
     * Updates a field's value and hands the field back to its control so the shown value
     * refreshes; unknown names are ignored.
     */
    public void setValue(String name,String value) {
        Log.d("Form", "setting field: "+name+" with value: "+value);
        Field field = getField(name);

        if (field != null) {

            field.value = value;

            Control c = field.control;

            if (c != null) {
                c.setField(field);
            }

        }
    }

    /**
     * Only for DateTimeField: value1 goes to value and value2 to value1; other field types and
     * unknown names are ignored.
     */
    public void setValue(String name,String value1, String value2){
        Log.d("Form", "setting field: "+name+" with values: "+value1+"and"+value2);
        Field field = getField(name);

        if (field != null && field instanceof DateTimeField ) {

            field.value = value1;
            ((DateTimeField) field).value1 = value2;
            Control c = field.control;

            if (c != null) {
                c.setField(field);
            }

        }
    }


    /**
     * Re-adding an existing name replaces the field but keeps its old position, as LinkedHashMap
     * does; an existing layout is not rebuilt.
     */
    public Form addField(Field field) {
        this.fields.put(field.name, field);
        return this;
    }

    /**
     * Copies the map in order, inserting the new field right after fieldname; if fieldname is
     * absent the field is not added at all.
     */
    public Form addFieldAfter(Field field, String fieldname) {

        Map<String,Field> fs = new LinkedHashMap<>();

        for (Map.Entry<String,Field> f : this.fields.entrySet()) {

            fs.put(f.getKey(),f.getValue());
            if (f.getKey().equals(fieldname)) {
                fs.put(field.name,field);
            }
        }

        this.fields=fs;
        if (formLayout != null) {
            if (formLayout.view != null) {
                createYlayouts(formLayout.view.getContext());
            }
        }

        return this;
    }

    /**
     * Inserts directly before fieldname, and adds nothing if that name is missing; the layout is
     * rebuilt once it exists.
     */
    public Form addFieldBefore(Field field, String fieldname) {

        Map<String,Field> fs = new LinkedHashMap<>();

        for (Map.Entry<String,Field> f : this.fields.entrySet()) {

            if (f.getKey().equals(fieldname)) {
                fs.put(field.name,field);
            }
            fs.put(f.getKey(),f.getValue());

        }

        this.fields=fs;

        if (formLayout != null) {
            if (formLayout.view != null) {
                createYlayouts(formLayout.view.getContext());
            }
        }

        return this;
    }


    /**
     * Reuses one YLayout, detaches all children, then appends every field's control in map order.
     * createViews must set field.control, since it is used right after; existing controls are
     * re-appended, not recreated.
     */
    public YLayout createYlayouts(Context context) {
        if (formLayout == null) {
            formLayout = new YLayout(context);
        }
        formLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        formLayout.setAlignItems(YogaAlign.STRETCH);
        formLayout.detachChildren();

        for (Map.Entry<String,Field> f : this.fields.entrySet()) {
            Field field = f.getValue();
            if (field.control == null) {
                LayoutView control = field.createViews(context,controlset);
                formLayout.appendChild(control.getLayout());
                field.control.setField(field);
            } else {
                formLayout.appendChild(field.control.getLayout());
            }
        }
        //Avoid focusing on first tappable view
        formLayout.view.setFocusable(true);
        formLayout.view.setFocusableInTouchMode(true);
        return formLayout;
    }

    public Map<String, Errors> getAllErrors(){
        return this.errors;
    }

    public Field getField(final String name) {return this.fields.get(name);}



    /**
     * Returns fields in order, leaving out those flagged noValue.
     */
    public List<Field> getFields(){
        List<Field> tmp_fields= new ArrayList<>();


        for (Map.Entry<String,Field> f : this.fields.entrySet()) {

            if (f.getValue().noValue){ continue;}
            tmp_fields.add(f.getValue());
        }

        return tmp_fields;

    }

    /**
     * First error in map order, which validate fills in field order, or null when there are none.
     */
    public Errors getFirstError() {

        for (Map.Entry<String,Errors> e : errors.entrySet()) {
            return e.getValue();
        }
        return null;

    }


    /**
     * Picks a message key from most to least specific and formats it with the caption, or the
     * placeholder if the caption is empty. For repositoryName "login_", field "email", message
     * "required" it tries "login_email_required", "email_required", "login_required",
     * "error_required"; the first known key wins, else the raw message is used.
     */
    public String getFirstErrorString(String repositoryName) {
        Errors e = getFirstError();

        if (e == null) { return null; }

        String replace = (e.caption.equals("")) ? e.placeholder : e.caption;

        String[] replacings = new String[] {replace};


        String[] keys = new String[] { repositoryName+e.fieldName+"_"+e.message, e.fieldName+"_"+e.message, repositoryName+e.message, "error_"+e.message };

        String key = e.message;

        for (int i=0; i < keys.length; i++) {
            if (Strings.has(keys[i])) {
                key = keys[i];
                // Pushing i past the end stops the loop at the first match.
                i = keys.length+1;
                continue;
            }
        }

        return Strings.format(key,replacings);
    }




    public String getValue(String name) {

        Field field = getField(name);

        return (field != null) ? field.value : null;
    }

    /**
     * A HashMap, so the result keeps no field order; noValue fields are left out.
     */
    public HashMap<String,String> getValues(){
        HashMap<String,String> result = new HashMap<>();

        for (Map.Entry<String,Field> f : this.fields.entrySet()) {

            if (f.getValue().noValue){ continue;}
            result.put(f.getKey(),f.getValue().value);
        }

        return result;
    }

    public Boolean hasField(String name) { return fields.keySet().contains(name); }

    /**
     * True until validate has found an error, including before validate has ever run.
     */
    public boolean isValid() {
        return errors.size() == 0;
    }

    /**
     * Also detaches the field's control from the form layout when both exist; unknown names do
     * nothing.
     */
    public void removeField(String name) {
        Field f = this.fields.remove(name);
        if (f != null) {

            if (f.control != null) {
                YLayout l = f.control.getLayout();
                if (l != null) {
                    if (formLayout != null) {
                        formLayout.detachChild(l);
                    }
                }
            }
        }
    }

    /**
     * Each entry goes through the single-value setValue, so names not in the form are skipped.
     */
    public void setValues(Map<String,String> fieldsnew){
        for (Map.Entry<String,String> f : fieldsnew.entrySet()) {
            setValue(f.getKey(),f.getValue());
        }
    }

    public void validate() {
        // A new map rather than a cleared one, so a map taken earlier from getAllErrors keeps its
        // old errors.
        errors=new LinkedHashMap<>();

        for (Map.Entry<String,Field> f : this.fields.entrySet()) {
            Errors e = f.getValue().isValid(this);
            if (e != null) {
                errors.put(f.getKey(),e);
            }
        }
    }
}
