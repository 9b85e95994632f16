/*
 * Turns a form into field views and keeps every view and pager it creates, so later calls can
 * refresh them all. renderForm walks the fieldsets in order and joins the layouts that
 * renderFieldset returns. renderFieldset builds its views through renderFields, which records each
 * one in views. applyFields and clearErrors loop over these recorded views and then call relayout,
 * which recomputes the root once it has a width and has each pager lay out its pages again. The
 * shown code only adds to both lists.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;

import com.elbetec.praxis_app.ui.formrenderer.fields.FieldView;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormField;
import de.elbetec.libs.forms.FormFieldset;
import de.elbetec.libs.forms.FormGroup;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the fields as their views (FieldView.create): a fieldset with groups as a PagedView with
 * one page per group, a fieldset without groups as its field views one below the other.
 */
public class PALayoutRenderer extends FormRenderer {
    /**
     * Every field view made by renderFields, in creation order; applyFields and clearErrors act on
     * exactly these views.
     */
    private final List<FieldView> views = new ArrayList<>();
    /**
     * One pager for each rendered fieldset that has groups; relayout asks each of them to lay out
     * its pages again.
     */
    private final List<PagedView> pagers = new ArrayList<>();

    @Override
    public List<YLayout> renderForm(Form2 form, Context context) {
        List<YLayout> layouts = new ArrayList<>();
        for (FormFieldset fieldset : form.fieldsets) {
            layouts.addAll(renderFieldset(fieldset, context));
        }
        return layouts;
    }

    @Override
    public List<YLayout> renderFieldset(FormFieldset fieldset, Context context) {
        List<YLayout> layouts = new ArrayList<>();
        // A fieldset without groups returns its field views directly, each as its own layout, and
        // adds no pager.
        if (fieldset.groups.isEmpty()) {
            layouts.addAll(renderFields(fieldset.fields, context));
            return layouts;
        }
        List<YLayout> pages = new ArrayList<>();
        for (FormGroup group : fieldset.groups) {
            YLayout page = new YLayout(context);
            // Each group becomes one page that holds its fields' views from top to bottom, with
            // 10dp above and below.
            page.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
            for (YLayout view : renderFields(group.fields, context)) {
                page.appendChild(view);
            }
            pages.add(page);
        }
        PagedView pager = new PagedView(context, pages);
        pagers.add(pager);
        layouts.add(pager);
        return layouts;
    }

    private List<FieldView> renderFields(List<FormField> fields, Context context) {
        List<FieldView> created = new ArrayList<>();
        for (FormField field : fields) {
            FieldView view = FieldView.create(field, context);
            // A null from FieldView.create is skipped, so three fields of which one gets no view
            // yield two views.
            if (view != null) {
                created.add(view);
            }
        }
        views.addAll(created);
        return created;
    }

    @Override
    public void applyFields(boolean validate, boolean writeValues) {
        for (FieldView view : views) {
            view.applyField(validate, writeValues);
        }
        relayout();
    }

    @Override
    public void clearErrors() {
        for (FieldView view : views) {
            view.clearErrors();
        }
        relayout();
    }

    @Override
    public void markErrors(boolean writeValues) {
        applyFields(true, writeValues);
    }

    private void relayout() {
        // A root with width 0 is skipped; the pagers below are laid out in either case.
        if (rootView != null && rootView.view.getWidth() > 0) {
            rootView.applyToChildren();
        }
        for (PagedView pager : pagers) {
            pager.layoutPages();
        }
    }
}
