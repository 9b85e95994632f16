/*
 * Edits one group of a study form. It finds the form in the studies stored on file, by kid id and
 * falling back to study id, then by template id, and fills a Form2 from the form's saved JSON
 * content. It renders the "main" fieldset, keeps the toolbar subtitle in step with the pager page,
 * and opens on the requested group. Saving validates only the selected group, writes every value
 * back to the studies file and starts an upload on the io scheduler. It closes the activity only
 * when that group is valid.
 */
package com.elbetec.praxis_app.studies.controller;

import common.ServiceLocator;
import common.Strings;

import util.ListUtils;
import util.MapUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import storage.PreferenceStore;

import json.JsonBody;

import io.reactivex.rxjava3.disposables.Disposable;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.forms.FormFieldset;
import de.elbetec.libs.forms.FormGroup;
import de.elbetec.libs.layout.YLayout;

import java.util.List;
import java.util.Map;

public class FormContentController extends ToolbarActivity {

    private Form2 frm;
    /**
     * Name of the group to save and show, taken from the "group" extra.
     */
    private String selectedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInsets();

        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setSubtitle("---");
        selectedGroup = getIntent().getStringExtra("group");

        long kidId = getIntent().getLongExtra("kid_id", -1);
        long templateId = getIntent().getLongExtra("template_id", -1);
        int studyId = getIntent().getIntExtra("study_id", -1);

        final Form form = loadForm(kidId, templateId, studyId);
        // With no matching study or form there is nothing to edit, so the activity closes before
        // any UI is built.
        if (form == null) {
            finish();
            return;
        }

        toolbar.setTitle(form.title);

        frm = new Form2(form.xml_template);

        // Form2 gets string values: strings pass through and anything else goes through toString,
        // so an Integer 3 becomes "3"; a null value stays null.
        Map<String, Object> mm = MapUtils.mapValues(form.content.toMap(), o -> {
            try {
                return (String) o;
            }
            catch (ClassCastException e) {
                return o.toString();
            }
        });

        frm.setValues(mm);

        final YToolbarTextButton right_bt = new YToolbarTextButton(this);
        right_bt.setCaption(Strings.get("save"));
        // This listener uses frm.renderer, which is assigned further down in onCreate, before any
        // click can arrive.
        right_bt.setOnClickListener(view -> {
            // validate and save group data!
            frm.renderer.clearErrors();

            FormFieldset frmfs = frm.getFieldset("main");

            // Only the selected group is validated. The other groups may still be incomplete.
            FormGroup g = frmfs.getGroup(selectedGroup);
            g.validate();

            if (g.isValid()) {
                frm.evaluate();

                // Completion is stored per form id only for positive ids; other forms get their
                // flag when the upload returns a formId.
                if (form.id > 0) {
                    PreferenceStore.getPreferences().edit().putBoolean("form_completed_"+form.id, frm.isCompleted()).apply();
                }
            }

            // All values of the form are serialized, not just this group, and they are saved even
            // when the group is invalid.
            final JsonBody jb = new JsonBody(frm.getValues());

            Log.d("ToolbarActivity", "ss: got values: "+jb.toString());

            List<Study> studies = ((StudiesService)ServiceLocator.getInstance().get(StudiesService.class)).loadStudiesFromFile();

            // This is a separate variable because the lambdas capture kidId, which must stay
            // effectively final.
            long tkidId = kidId;
            Study tempstudy = ListUtils.find(studies, s -> s.kidId == kidId);
            if (tempstudy == null) {
                // fall back to the study id, the upload then carries no kid id
                tempstudy = ListUtils.find(studies, s -> s.id == studyId);
                tkidId = -1;
            }

            if (tempstudy != null) {
                // The content is written into the instance from the freshly loaded list, so
                // saveStudies persists it. The displayed form only gets its completed flag set.
                final Form tform = ListUtils.find(tempstudy.formulars, f -> f.template_id == templateId);
                if (tform != null) {
                    tform.content = jb;

                    // save study!
                    ((StudiesService)ServiceLocator.getInstance().get(StudiesService.class)).saveStudies(studies);

                    // Evaluated again so the completed flag reflects this save even when
                    // validation failed and the earlier evaluate was skipped.
                    frm.evaluate();
                    form.completed = frm.isCompleted();

                    // With no observeOn, the result callback runs on an io thread.
                    Disposable dis = ((StudiesService)ServiceLocator.getInstance().get(StudiesService.class)).uploadFormData(jb, tform.id, templateId, tkidId, false, form.completed, form.encrypted, null).subscribeOn(Schedulers.io()).subscribe(result -> {
                        Log.d("ToolbarActivity", "ss: got upload form result: " + result.data + " " + result.status);

                        final Object o = result.get("formId");
                        if (o instanceof Long) {
                            Log.d("ToolbarActivity", "ss: got new form id! "+o);
                            PreferenceStore.getPreferences().edit().putBoolean("form_completed_"+o, frm.isCompleted()).apply();
                        }
                    });

                    disposables.add(dis);
                }
            }

            // For an invalid group the data is already saved, but errors are marked, a dialog is
            // shown and the activity stays open.
            if (!g.isValid()) {
                frm.renderer.markErrors(false);
                new AlertDialog.Builder(view.getContext())
                        .setMessage(Strings.get("saved_is_incomplete"))
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
            else {
                Log.d("ToolbarActivity", "fieldset is valid, saving data and closing this activity");
                finish();
            }
        });
        // Sent forms get no save button, so they are read-only here.
        if (!form.sent) toolbar.addRightButton(right_bt);

        FormFieldset fieldset = frm.getFieldset("main");
        if (fieldset == null) {
            Toast.makeText(this, "Formular nicht verf\u00fcgbar: Versuchen Sie es sp\u00e4ter erneut", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        frm.renderer = new PALayoutRenderer();

        List<YLayout> layouts = frm.renderer.renderFieldset(fieldset, this);

        if (layouts == null) {
            Toast.makeText(this, "Formular-Layout nicht verf\u00fcgbar: Versuchen Sie es sp\u00e4ter erneut", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        for (YLayout l : layouts) {
            if (l instanceof PagedView) {
                PagedView pg = (PagedView)l;
                ViewPager pgCtrl = pg.getViewPager();

                // The page position indexes fieldset.groups directly: page 2 shows the title of
                // the third group.
                pgCtrl.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        FormGroup g = fieldset.groups.get(position);

                        Log.d("ss:", "page selected: "+position + " got group: "+g.title);

                        toolbar.setSubtitle(g.title);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                    @Override
                    public void onPageScrollStateChanged(int state) { }
                });
            }
        }

        root.appendChild(layouts);

        for (YLayout l : layouts) {
            if (l instanceof PagedView) {
                PagedView pg = (PagedView)l;
                ViewPager pgCtrl = pg.getViewPager();

                // Searches for the group's index. With groups A, B and C and selectedGroup B, page
                // 1 is shown. If no name matches, the pager stays where it is.
                int index = 0;
                for (FormGroup fieldset_group : fieldset.groups) {
                    if (fieldset_group.name.equals(selectedGroup)) {
                        toolbar.setSubtitle(fieldset_group.title);
                        pgCtrl.setCurrentItem(index);
                        break;
                    }

                    index++;
                }
            }
        }

        attachLayoutListeners();

        // -1 for both dimensions is MATCH_PARENT.
        addContentView(root.view, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Uses the same lookup order as the save path. It returns null when no study matches or when
     * the study has no form with this template id.
     */
    private Form loadForm(long kidId, long templateId, int studyId) {
        List<Study> studies = ((StudiesService)ServiceLocator.getInstance().get(StudiesService.class)).loadStudiesFromFile();
        Study tempstudy = ListUtils.find(studies, s -> s.kidId == kidId);
        if (tempstudy == null) {
            tempstudy = ListUtils.find(studies, s -> s.id == studyId);
        }
        if (tempstudy != null) {
            return ListUtils.find(tempstudy.formulars, f -> f.template_id == templateId);
        }
        return null;
    }

    @Override protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the layout tree for the given size, then applies it to the views.
        root.calculateLayout(width, height);
        root.apply();
    }
    @Override protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
