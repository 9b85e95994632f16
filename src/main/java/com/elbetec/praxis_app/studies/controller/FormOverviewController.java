/*
 * Shows one study form as a list of groups and lets the user export it as a PDF, open a group for
 * editing, and send the completed form. onCreate finds the stored study and form from the intent
 * extras, renders the form's XML template into the scrolling panel, and wires the send chain:
 * evaluate, confirmFormSend, prepareFormUpload, then the service upload, then UI updates and
 * saving the sent flag. onResume reloads the stored form each time, decrypts its content through a
 * key bundle when it is marked encrypted, and fills the values in with setValues. When the content
 * is not encrypted, it also listens once for a "set_form_as_sent" app message that uploads the
 * form through uploadSentFormEvent. The view fields (formDocument, sendButton, completedHint,
 * scoresTV, resultTV) are created in onCreate and then read by the later callbacks.
 */
package com.elbetec.praxis_app.studies.controller;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.FormOverviewLayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;
import com.elbetec.praxis_app.utils.PdfExporter;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.BusyClick;
import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import util.ListUtils;
import util.MapUtils;
import json.JsonBody;
import crypto.CryptoUtils;
import storage.PreferenceStore;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static com.facebook.yoga.YogaAlign.CENTER;
import static com.facebook.yoga.YogaDisplay.FLEX;
import static com.facebook.yoga.YogaDisplay.NONE;
import static com.facebook.yoga.YogaEdge.ALL;
import static com.facebook.yoga.YogaEdge.BOTTOM;
import static com.facebook.yoga.YogaEdge.HORIZONTAL;
import static com.facebook.yoga.YogaEdge.TOP;
import static com.facebook.yoga.YogaEdge.VERTICAL;
import static com.facebook.yoga.YogaFlexDirection.ROW;
import static com.facebook.yoga.YogaJustify.SPACE_BETWEEN;
import static de.elbetec.libs.layout.LayoutDimens.dp;

/**
 * Uses root, toolbar and disposables, which it inherits from ToolbarActivity; root is the layout
 * tree that this screen appends to and lays out.
 */
public class FormOverviewController extends ToolbarActivity {

    /**
     * The static helpers below read this instance field through the controller argument.
     */
    private final String TAG = "study";
    public static final String KIN_PLUS_SPS = "pa_kin_plus_sps";

    /**
     * Shown when the form is completed, by its own flag or by the stored preference, and not yet
     * sent; a successful send hides it again.
     */
    private TextLayout completedHint;

    /**
     * Read from the "set_form_as_sent" intent extra; when true, the plain-content path of onResume
     * posts the app message that triggers an upload.
     */
    private boolean setFormAsSent = false;
    /**
     * The parsed form template holding the current answers; the PDF export, score calculation,
     * completeness checks and setValues all share this one instance.
     */
    private de.elbetec.libs.forms.Form2 formDocument;
    private TextLayout resultTV;
    private TextLayout scoresTV;

    /**
     * Holds the most recent confirmation dialog built by confirmFormSend.
     */
    private DialogHelper dialogHelper;

    /**
     * Non-null once the sent-message listener exists, so later onResume calls do not subscribe a
     * second time; take(1) ends that listener after its first matching message.
     */
    private Disposable amsDisposable = null;

    GreenButtonNew sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Missing extras fall back to -1, so a missing kid id always takes the study-id branch
        // below.
        long kidId = getIntent().getLongExtra("kid_id",-1l);
        long templateId = getIntent().getLongExtra("template_id",-1l);
        int studyId = getIntent().getIntExtra("study_id", -1);

        List<Study> studies = ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile();
        Study study;
        // With kid_id=5 and study_id=3, the study with kidId 5 is used; with kid_id=5 and
        // study_id=8, or with kid_id=-1, the study whose id equals study_id is used.
        if(kidId>0 && studyId!=8) {
            study = ListUtils.find(studies, s->s.kidId==kidId);
        }else{
            study = ListUtils.find(studies, s->s.id==studyId);
        }
        // Without a stored study or matching form the screen closes before anything is built.
        if(study==null){
            finish();
            return;
        }
        // Picks the form whose template id matches the extra; the sent-flag extra is read before
        // the null check, but finish() still stops the screen if no form is found.
        Form form = ListUtils.find(study.formulars, f -> f.template_id == templateId);
        setFormAsSent = getIntent().getBooleanExtra("set_form_as_sent", false);
        if(form==null){
            finish();
            return;
        }
        // A row pinned above the scroll view, holding the consent icon on the left and the PDF
        // icon on the right; SPACE_BETWEEN pushes them apart.
        YLayout darkBar = new YLayout(this);
        root.appendChild(darkBar);
        darkBar.view.setElevation(dp(4));
        darkBar.applyStyles(".darkBar");
        darkBar.setFlexDirection(ROW);
        darkBar.setJustifyContent(SPACE_BETWEEN);
        darkBar.setPadding(HORIZONTAL, dp(10));
        darkBar.setPadding(VERTICAL, dp(5));
        IconNode consentIcon = new IconNode(this);
        YLayout consentLayout = consentIcon.getLayout();
        // Study 2 gets no consent icon; the icon is still configured below but is never attached.
        if(study.id!=2) {
            darkBar.appendChild(consentLayout);
        }
        consentIcon.setCaption("\ue88f");
        consentIcon.applyCaptionStyles("label.icon.bigIcon.white");
        consentIcon.setOnClickListener(v -> {
            // When the string lookup returns the key text unchanged, the code treats the key as
            // unset and builds the fallback address from the study id; studies 7 and 8 instead
            // open the "ue_info_url" string.
            String consentUrl = Strings.get("study" + study.id + "_consent_url");
            if(consentUrl.equals("study"+study.id+"_consent_url"))
                consentUrl = "https://consent.example/system/einwilligung_studie_"+study.id+".pdf";
            Uri uri = Uri.parse(study.id==7 || study.id==8 ? Strings.get("ue_info_url") : consentUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // If no installed app handles the view intent, the exception is only logged and
            // nothing is shown to the user.
            try {
                v.getContext().startActivity(intent);
            }catch (ActivityNotFoundException e) {
                Log.d(TAG, "No application can handle the link");
            }
        });

        // The scrolling panel receives, in order, the rendered form, the send button, the
        // completed hint, the scores text, the result link and, for study 8, the star image.
        final ScrollViewWithPanel scroll = new ScrollViewWithPanel(this);
        root.appendChild(scroll);
        scroll.panel.setPadding(BOTTOM, dp(40));

        IconNode pdfIcon = new IconNode(this);
        darkBar.appendChild(pdfIcon.getLayout());
        pdfIcon.setCaption("\ue415");
        pdfIcon.applyCaptionStyles("label.icon.bigIcon.white");
        // Not cancelable, so the user cannot dismiss it while the export runs.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("PDF exportieren. Bitte warten...");
        progressDialog.setCancelable(false);
        // Click, then a yes/no question; only a positive answer continues. The progress dialog is
        // shown, the PDF is built on an io thread, and the file is opened back on the main thread.
        // An error dismisses the progress dialog and shows the error's message in an alert.
        disposables.add(pdfIcon.onClick().flatMap(v -> {
            DialogHelper dialogHelper = new DialogHelper(this, null, Strings.get("form_export_check_question"), Strings.get("yes"), Strings.get("no"));
            return dialogHelper.getOnlyPositiveObservable();
        }).doOnNext(m->progressDialog.show()).observeOn(Schedulers.io()).map(m->{
            // The file name is the study name plus the form title. The flag is true only for study
            // 8 with status 2. formDocument is read when the user clicks, after it has been
            // assigned further down.
            return PdfExporter.exportToPDF(study.name + "_" + form.title, study.hasStatus(2) && study.id== 8, this.formDocument, this, studyId);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(m->{
            progressDialog.dismiss();
            Utils.viewPdf((File) m, this);
        }, err->{
            progressDialog.dismiss();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(err.getLocalizedMessage());
            alert.setTitle(Strings.get("error"));
            alert.setNegativeButton(2131887104, null);
            alert.show();
        }, progressDialog::dismiss));

        toolbar.setTitle(form.title);

        // The renderer is attached to the document before renderForm, so later calls through
        // formDocument.renderer (clearErrors, markErrors) reach this same renderer.
        formDocument = new Form2(form.xml_template);
        FormOverviewLayoutRenderer renderer = new FormOverviewLayoutRenderer();
        renderer.setRootView(root);
        formDocument.renderer = renderer;

        YLayout dom = renderer.renderForm(formDocument, this);
        scroll.panel.appendChild(dom);

        // Each tapped group row opens that group's edit screen with the same kid, template and
        // study ids.
        disposables.add(renderer.rowClick().doOnNext(row -> openFormGroup(this, kidId, templateId, studyId, (FormGroupRow) row)).subscribe());

        // Full width of the panel, capped at 360dp and centred.
        sendButton = new GreenButtonNew(this, "button.green");
        sendButton.setCaption(Strings.get("send"));
        sendButton.setAlignSelf(CENTER);
        sendButton.setWidthPercent(100f);
        sendButton.setMaxWidth(dp(360));
        sendButton.setMargin(TOP, dp(15));

        scroll.panel.appendChild(sendButton);

        // An already-sent form cannot be sent again from this screen.
        if(form.sent) sendButton.setDisplay(NONE);

        // throttleFirst passes the first click and drops any further clicks for the next 2000 ms,
        // so a double tap does not start two sends.
        disposables.add(sendButton.onClickWithBusyCheck().throttleFirst(2000, TimeUnit.MILLISECONDS)
                    .flatMap(busyClick->{
                        formDocument.renderer.clearErrors();
                        formDocument.evaluate();
                        // The completion state is stored under "form_completed_<id>" only for
                        // forms with a positive id; onCreate reads it back to decide whether the
                        // completed hint shows.
                        if(form.id>0l){
                            PreferenceStore.getPreferences().edit().putBoolean("form_completed_"+form.id, formDocument.isComplete()).apply();
                        }
                        // For an incomplete form, errors are marked with markAsErrors set to true,
                        // the button's busy state is cleared, and an alert is shown;
                        // Observable.empty() ends this click without reaching the confirm or
                        // upload steps.
                        if(!formDocument.isComplete()) {
                            ((FormOverviewLayoutRenderer)formDocument.renderer).markAsErrors = true;
                            formDocument.renderer.markErrors();
                            busyClick.setBusy(false);
                            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(busyClick.getContext());
                            alert.setMessage(Strings.get("error_is_incomplete"));
                            alert.setPositiveButton(Strings.get("ok"), null);
                            alert.show();
                            return Observable.empty();
                        }else{
                            return Observable.just(busyClick);
                        }
                    })
                    .flatMap(busyClick -> confirmFormSend(this, templateId, study, form, (BusyClick) busyClick))
                    .observeOn(Schedulers.io())
                    .flatMap(clickType -> prepareFormUpload(this, kidId, templateId, study, (DialogHelper.ClickType) clickType))
                    .flatMap(ctx->{
                        // The form comes from the freshly reloaded study, not from the copy
                        // captured in onCreate, so it carries the stored content plus any scores
                        // that prepareFormUpload merged in.
                        Form uploadForm = ctx.get("form");
                        // Passes the form content and id, the template and kid ids, a constant
                        // true, the current completeness, the form's encrypted flag, and the
                        // context that the upload result comes back on.
                        return ((StudiesService)ServiceLocator.getInstance().get(StudiesService.class)).uploadFormData(uploadForm.content, uploadForm.id, templateId, kidId, true, formDocument.isComplete(), uploadForm.encrypted, ctx);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ctx->{
                        Log.d(TAG, "ss: got upload form result: "+ctx.message+" "+ctx.status);
                        // Any HTTP 2xx code counts as success even if the status was not set. A
                        // context without a code (e.g. a refused session) stays an error.
                        Integer code = ctx.get("code");
                        if(code!=null && code>=200 && code<=299) ctx.status = ActionContext.ResultStatus.SUCCESS;
                        // The busy state is cleared on both success and failure.
                        sendButton.setBusy(false);
                        if(ctx.status== ActionContext.ResultStatus.SUCCESS){
                            // On success the send button and completed hint disappear and the
                            // computed scores are shown in their place.
                            sendButton.setDisplay(NONE);
                            completedHint.setDisplay(NONE);
                            final JsonBody scores = Utils.calculateScores(formDocument);
                            StringBuilder sb = Utils.getScoreStringBuilder(scores);
                            scoresTV.setText(sb.toString());
                            scoresTV.setDisplay(FLEX);

                            // The result link appears only when the form has result text; its
                            // click handler was attached in onCreate or onResume.
                            resultTV.setDisplay(form.result_text.isEmpty() ? NONE : FLEX);

                            // Pushes the display changes to the child views.
                            root.applyToChildren();
                            List<Study> sts = ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile();
                            // The sent flag is saved to the file for the study found as onCreate
                            // finds it (by kid id, or by study id for study 8 or without a kid).
                            Study eStudy = kidId>0 && studyId!=8 ? ListUtils.find(sts, s->s.kidId==kidId) : ListUtils.find(sts, s->s.id==studyId);
                            if(eStudy!=null) {
                                Form eForm = ListUtils.find(eStudy.formulars, ef -> ef.template_id == templateId);
                                if(eForm!=null){
                                    eForm.sent = true;
                                    ServiceLocator.getInstance().get(StudiesService.class).saveStudies(sts);
                                }
                            }
                            // A thank-you dialog appears only when a string exists for this
                            // template id.
                            if(Strings.has("study_sent_confirmation_"+form.template_id)) {
                                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this.sendButton.view.getContext());
                                dialog.setTitle(Strings.get("study_sent_confirmation_title"));
                                dialog.setMessage(Strings.get("study_sent_confirmation_" + form.template_id));
                                dialog.setPositiveButton(Strings.get("ok"), null);
                                dialog.show();
                            }
                        }else{
                            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this.sendButton.view.getContext());
                            dialog.setMessage(Strings.get("study_form_upload_error"));
                            dialog.setPositiveButton(Strings.get("ok"), null);
                            dialog.show();
                        }
                    }));

        // The same key names the asset page that TextViewActivity shows and the asset file whose
        // presence decides whether the toolbar button appears.
        String infoUrl = "study_form_"+templateId+"_info";
        IconNode infoIcon = new IconNode(this);
        infoIcon.applyCaptionStyles(".whiteColored");
        infoIcon.setCaption("\ue88f");

        infoIcon.setOnClickListener(v->{
            Log.d(TAG, "ss: info clicked");
            Intent intent = new Intent(this, TextViewActivity.class);
            intent.putExtra("view_url", infoUrl);
            startActivity(intent);
        });
        if(PreferenceStore.hasAsset(this, infoUrl+".html")){
            Log.d(TAG, "ss: got info asset, displaying button");
            toolbar.addRightButton(infoIcon.getLayout());
        }
        // The first evaluation runs with markAsErrors false; only a failed send attempt sets it to
        // true.
        renderer.markAsErrors = false;
        formDocument.renderer.clearErrors();
        formDocument.evaluate();
        formDocument.renderer.markErrors();
        // Built after the send chain is wired; the chain reads this field only when a send
        // succeeds, by which time it exists.
        completedHint = new TextLayout(this);
        completedHint.setText(Strings.get("form_completed_hint"));
        completedHint.applyStyles("label.darkColored");
        completedHint.setMargin(ALL, dp(16));
        scroll.panel.appendChild(completedHint);
        boolean prefRecordExist = false;
        if(form.id>0l) prefRecordExist = PreferenceStore.getPreferences().getBoolean("form_completed_"+form.id, false);
        // For example, completed=false but a stored preference of true with sent=false still shows
        // the hint; any sent form hides it.
        if((form.completed || prefRecordExist) && !form.sent){
            completedHint.setDisplay(FLEX);
        }else{
            completedHint.setDisplay(NONE);
        }

        // Starts hidden and is added to the panel only for studies with status 2; the send and
        // sent-message paths later fill in the real scores and show it.
        scoresTV = new TextLayout(this);
        scoresTV.applyStyles("label.darkColored");
        scoresTV.setMargin(HORIZONTAL, dp(16));
        scoresTV.setMargin(TOP, dp(16));
        scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet\n, because form is not completed\n or/and not sent yet");

            scoresTV.setDisplay(NONE);
            if(study.hasStatus(2)) {
                scroll.panel.appendChild(scoresTV);
            }
        resultTV = new TextLayout(this);
        resultTV.applyStyles("label.darkColored");
        resultTV.setMargin(HORIZONTAL, dp(16));
        resultTV.setMargin(BOTTOM, dp(16));

        resultTV.setText("Infos zu Punktwerten und Hilfsangeboten ➔");
        if(form.result_text.isEmpty()){
            resultTV.setDisplay(NONE);
        }else{
            resultTV.setDisplay(FLEX);
            resultTV.view.setOnClickListener(v->{
                Utils.openWebsite(v, "https://"+form.result_text);
            });
        }
        scroll.panel.appendChild(resultTV);

        // Only used in the case of UPlusE
        if(study.id==8){
            // An 80dp star image centred below the result link.
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.studies_svg_star_empty_android);
            YLayout imgNode = new YLayout(img);
            imgNode.setWidth(dp(80));
            imgNode.setHeight(dp(80));
            imgNode.setMargin(VERTICAL, dp(20));
            imgNode.setAlignSelf(CENTER);
            scroll.panel.appendChild(imgNode);
        }
        // The root is added as the content view at full size; its actual layout happens in
        // onFirstLayoutPass and onLayoutChange.
        attachLayoutListeners();
        this.addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height){
        super.onFirstLayoutPass(width, height);
        // Computes the flexbox layout for the given window size, then applies the positions to the
        // Android views; onLayoutChange repeats this on every size change.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Copies the stored content into the form document and re-runs evaluation with error marking
     * off, so the errors from a failed send are not kept.
     */
    private void setValues(Form form){
        // Converts each value to a string: strings are cast, and anything else falls into the
        // ClassCastException branch and uses toString, so the number 3 becomes "3".
        Map<String, String> values = MapUtils.mapValues(form.content.toMap(), v ->{
            try {
                return (String) v;
            }catch (ClassCastException e){
                return v.toString();
            }
        });
        formDocument.setValues(values);
        ((FormOverviewLayoutRenderer)formDocument.renderer).markAsErrors = false;
        formDocument.renderer.clearErrors();
        formDocument.evaluate();
        formDocument.renderer.markErrors();
    }

    /**
     * Decides whether the send continues by returning an observable of click types. Only an OK
     * that passes the filter reaches the upload; a filtered-out event ends that click.
     */
    static ObservableSource<DialogHelper.ClickType> confirmFormSend(FormOverviewController controller, long templateId, Study study, Form form, BusyClick busyClick){
        String url = "study_form_"+templateId+"_confirmation";
        // Study 8 needs a signed patient contract before it can send; a null answer from
        // isPatientContractSigned counts as unsigned.
        if(study.id==8){
            Boolean isContractSigned = UPlusEContractActivity.isPatientContractSigned();
            Log.d(controller.TAG, "upluse form id before contract check: "+form.id);
            // A form without a positive id takes the id of the stored study-8 form with the same
            // template, so the contract screen below receives a usable id.
            if(form.id<=0l) {
                StudiesService studiesService = ServiceLocator.getInstance().get(StudiesService.class);
                List<Study> args = studiesService.loadStudiesFromFile();
                Study study8 = ListUtils.find(args, s->s.id== 8);
                Form form_ = ListUtils.find(study8.formulars, f->f.template_id==templateId);
                if(form_!=null && form_.id>0l) form.id = form_.id;
            }
            Log.d(controller.TAG, "upluse form id before after check: "+form.id);
            // With a signed contract the confirmation dialog is skipped and OK is emitted straight
            // away.
            if(isContractSigned!=null && isContractSigned){
                return Observable.just(busyClick).map(c->DialogHelper.ClickType.OK);
            }else{
                controller.dialogHelper = new DialogHelper(busyClick.getContext(), "", Strings.get("ue_need_to_add_info_first"), Strings.get("to_ue_contract"), Strings.get("cancel"));
                // The filter always returns false, so this click never uploads. OK opens the
                // contract screen with the form id and an origin marker, and any choice clears the
                // busy state.
                return controller.dialogHelper.getObservable().filter(t->{
                    DialogHelper.ClickType type = (DialogHelper.ClickType)t;
                    if(type == DialogHelper.ClickType.OK){
                        Intent intent = new Intent(controller, UPlusEContractActivity.class);
                        intent.putExtra("ue_origin_trigger_extra", "MainFormActivity");
                        intent.putExtra("ue_formular_id", form.id);
                        controller.startActivity(intent);
                    }
                    Log.d(controller.TAG, "ss:got dialog event: "+t);
                    controller.sendButton.setBusy(false);
                    return false;
                });
            }
        }
        // Without a confirmation text for this template, the send continues immediately as if OK
        // had been pressed.
        if(!Strings.has(url)) return Observable.just(busyClick).map(c->DialogHelper.ClickType.OK);
        // The dialog uses the "<key>_header" string as its title and the key's string as its
        // message.
        controller.dialogHelper = new DialogHelper(busyClick.getContext(), Strings.get(url+"_header"), Strings.get(url), Strings.get("send"), Strings.get("cancel"));
        // Only OK passes; any other click type clears the button's busy state and ends the send.
        return controller.dialogHelper.getObservable().filter(t->{
            DialogHelper.ClickType type = (DialogHelper.ClickType)t;
            if(type == DialogHelper.ClickType.OK){
                return true;
            }
            Log.d(controller.TAG, "ss:got dialog event: "+t);
            controller.sendButton.setBusy(false);
            return false;
        });
    }
    /**
     * Opens the content screen for one group with the same ids this screen got, and shows a short
     * wait toast while it starts.
     */
    static void openFormGroup(FormOverviewController controller, long kidId, long templateId, int studyId, FormGroupRow row){
        Log.d("ss:" , "clicked group: "+row.group.name);
        Intent intent = new Intent(controller, FormContentController.class);
        intent.putExtra("group", row.group.name);
        intent.putExtra("kid_id", kidId);
        intent.putExtra("template_id", templateId);
        intent.putExtra("study_id", studyId);
        controller.startActivity(intent);
        Toast.makeText(controller, "Bitte warten Sie einen Moment...", Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onResume() {
        // The ids and the stored study are read again on every resume, so the screen shows what is
        // stored now, not what onCreate loaded.
        super.onResume();
        long kidId = getIntent().getLongExtra("kid_id",-1l);
        long templateId = getIntent().getLongExtra("template_id",-1l);
        int studyId = getIntent().getIntExtra("study_id", -1);

        List<Study> studies = ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile();
        Study study;
        // Same lookup rule as onCreate: by kid id for a positive kid id outside study 8, otherwise
        // by study id.
        if(kidId>0l && studyId!=8) {
            study = ListUtils.find(studies, st->st.kidId == kidId);
        }else{
            study = ListUtils.find(studies, st->st.id == studyId);
        }
        if(study!=null) {
            Form form = ListUtils.find(study.formulars, f -> f.template_id == templateId);
            if(form!=null) {
                Log.d(TAG, "ss: is form encrypted? " + form.encrypted);
                // The ciphertext is taken from the "encrypted" entry of the content; decryption
                // runs only when the form flag is set and that entry is not null.
                String encryptedData = form.content.get("encrypted").asString();
                if(form.encrypted && encryptedData !=null){
                    Log.d(TAG, "ss: encryted "+form.keyBundleId +" "+encryptedData);
                    CryptoService cs = ServiceLocator.getInstance().get(CryptoService.class);
                    // Requests the key bundle by the form's bundle id. Each failure marks the
                    // context ERROR with its own message: no_key_bundle, cannot_get_key or
                    // cannot_decrypt.
                    disposables.add(cs.getKeyBundle(form.keyBundleId, null).doOnNext(context->{
                        if(context.status== ActionContext.ResultStatus.SUCCESS){
                            CryptoKeyBundle bundle = context.get("key_bundle");
                            if(bundle!=null){
                                byte[] key = bundle.getKey();
                                if(key!=null){
                                    CryptoUtils.DecryptResult decrypted = CryptoUtils.decrypt(encryptedData, key);
                                    if(decrypted!=null) {
                                        JsonBody result = JsonBody.parse(decrypted.getText());
                                        context.put("form_values", result);
                                        // On success the decrypted JSON replaces the content and
                                        // the encrypted flag is cleared; saving the loaded list
                                        // stores the plain form, so later resumes take the plain
                                        // branch.
                                        form.content = result;
                                        form.encrypted = false;
                                        ServiceLocator.getInstance().get(StudiesService.class).saveStudies(studies);
                                    }else{
                                        context.status = ActionContext.ResultStatus.ERROR;
                                        context.message = "cannot_decrypt";
                                    }
                                }else{
                                    context.status = ActionContext.ResultStatus.ERROR;
                                    context.message = "cannot_get_key";
                                }
                            }else{
                                context.status = ActionContext.ResultStatus.ERROR;
                                context.message = "no_key_bundle";
                            }
                            Log.d(TAG, "ss: got key bundle");
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).doOnNext(context->{
                        // Values are put into the form document only on the main thread and only
                        // when every decryption step succeeded.
                        if(context.status== ActionContext.ResultStatus.SUCCESS){
                            setValues(form);
                        }
                    }).subscribe());
                }else{
                    setValues(form);
                    ProgressDialog dialog = new ProgressDialog(this);
                    // listen once for the message that marks this form as sent
                    if(amsDisposable==null) {
                        // Matches app messages of type "study" whose message is
                        // "set_form_as_sent"; the progress dialog is shown on the first match
                        // before the upload starts on an io thread.
                        amsDisposable = ServiceLocator.getInstance().get(AppMessageService.class).getSubject().filter(msg -> {
                            return msg.type.equals("study") && msg.message.equals("set_form_as_sent");
                        }).take(1).doOnNext(msg -> {
                            dialog.setTitle(Strings.get("wait_message"));
                            dialog.show();
                        }).observeOn(Schedulers.io()).flatMap(msg -> uploadSentFormEvent(this, templateId, study, kidId, (AppMessageEvent) msg)).observeOn(AndroidSchedulers.mainThread()).subscribe(appMessageEvent->{
                            // Same rule as the send path: any 2xx code marks the event as
                            // successful.
                            Integer code = appMessageEvent.get("code");
                            if(code!=null && code>=200 && code<=299) appMessageEvent.status = ActionContext.ResultStatus.SUCCESS;
                            if(appMessageEvent.status== ActionContext.ResultStatus.SUCCESS){
                                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                alert.setMessage(Strings.get("study_sent_confirmation_" + templateId));
                                alert.setPositiveButton(Strings.get("ok"), (di, i) -> {
                                    di.cancel();
                                });
                                alert.show();
                                // The success path mirrors a normal send: it hides the button and
                                // the hint, saves the sent flag, shows the scores, and shows the
                                // result link when there is result text.
                                sendButton.setDisplay(NONE);
                                formDocument.sent = true;
                                // the sent flag is saved, as the send button's path does
                                List<Study> sts = ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile();
                                Study eStudy = kidId>0l && studyId!=8 ? ListUtils.find(sts, s->s.kidId==kidId) : ListUtils.find(sts, s->s.id==studyId);
                                Form eForm = eStudy==null ? null : ListUtils.find(eStudy.formulars, ef -> ef.template_id == templateId);
                                if(eForm!=null){
                                    eForm.sent = true;
                                    ServiceLocator.getInstance().get(StudiesService.class).saveStudies(sts);
                                }
                                completedHint.setDisplay(NONE);
                                final JsonBody scores = Utils.calculateScores(formDocument);
                                StringBuilder sb = Utils.getScoreStringBuilder(scores);
                                scoresTV.setText(sb.toString());
                                scoresTV.setDisplay(FLEX);
                                if(form.result_text.isEmpty()){
                                    resultTV.setDisplay(NONE);
                                }else{
                                    resultTV.setDisplay(FLEX);
                                    resultTV.view.setOnClickListener(v->{
                                        Utils.openWebsite(v, "https://"+form.result_text);
                                    });
                                }
                                root.applyToChildren();
                            }
                            else{
                                // A failed upload leaves the form unsent and only shows a toast;
                                // the dialog is dismissed below in both cases.
                                Log.d(TAG, "set Form as Sent failed: "+appMessageEvent.message);
                                Toast.makeText(this, Strings.get("ue_able_to_upload_form"), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();

                        }, err->{
                            // Both the error and completion handlers dismiss the dialog, so it
                            // also closes when uploadSentFormEvent returns an empty result.
                            dialog.dismiss();
                            Log.e(TAG, "error by updating account in praxisfragment: "+err.getMessage());
                        }, dialog::dismiss);
                        // Added to the shared disposables so that it is disposed together with the
                        // screen's other subscriptions.
                        disposables.add(amsDisposable);
                    }
                    if (setFormAsSent)
                        ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("set_form_as_sent").type("study").code(String.valueOf(form.id)));

                    JsonBody scores = Utils.calculateScores(formDocument);
                    // When no scores come back, or the result is a JSON null, the scores text
                    // stays hidden.
                    if(scores.keySet().isEmpty() || scores.type== JsonBody.Type.NULL) {
                        scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet, because form is not completed or/and not sent yet");
                        scoresTV.setDisplay(NONE);
                        scoresTV.setDisplay(NONE);
                    }else{
                        // Scores and the result link are shown only for a sent form in a study
                        // with status 2.
                        if(form.sent && study.hasStatus(2)) {
                            StringBuilder sb = Utils.getScoreStringBuilder(scores);
                            scoresTV.setText(sb.toString());
                            scoresTV.setDisplay(FLEX);

                            if(form.result_text.isEmpty()){
                                resultTV.setDisplay(NONE);
                            }else{
                                resultTV.setDisplay(FLEX);
                                resultTV.view.setOnClickListener(v->{
                                    Utils.openWebsite(v, "https://"+form.result_text);
                                });
                            }
                            root.applyToChildren();
                        }
                    }
                }
            }
        }
    }

    static ObservableSource<ActionContext> prepareFormUpload(FormOverviewController controller, long kidId, long templateId, Study study, DialogHelper.ClickType clickType){
        Log.d("study", "ss: clicked "+clickType);

        // The context starts in WAIT state and carries the reloaded form to the upload step under
        // the "form" key.
        ActionContext ctx = new ActionContext("", ActionContext.ResultStatus.WAIT);
        // The study is reloaded as the screen found it: by kid id, or by study id for study 8 or
        // without a kid. If no form matches, the result is empty and the send stops.
        Study eStudy = controller.getRefreshedStudy();
        if(eStudy!=null) {
            Form form = ListUtils.find(eStudy.formulars, ef -> ef.template_id == templateId);
            if(form!=null) {
                // For studies 7, 8 and 9 the computed scores are written into the content under
                // their own keys before upload, replacing existing entries; scores {"total": 12}
                // set content "total" to 12.
                if (study.id == 7 || study.id == 8 || study.id == 9) {
                    JsonBody scores = Utils.calculateScores(controller.formDocument);
                    for (String key : (Set<String>) scores.keySet()) {
                        JsonBody scoreValue = scores.get(key);
                        form.content.put(key, scoreValue.getValue());
                    }
                }
                ctx.put("form", form);
                return Observable.just(ctx);
            }
        }
        return Observable.empty();
    }

    /**
     * Reads the extras and the studies file again on every call and returns null when no study
     * matches.
     */
    private Study getRefreshedStudy(){
       long kidId = getIntent().getLongExtra("kid_id",-1l);
       int studyId = getIntent().getIntExtra("study_id", -1);
       List<Study> studies = ServiceLocator.getInstance().get(StudiesService.class).loadStudiesFromFile();
       Study study = null;
       if(kidId>0 && studyId!=8) {
           study = ListUtils.find(studies, s->s.kidId==kidId);
       }else{
           study = ListUtils.find(studies, s->s.id==studyId);
       }
       return study;
    }

    /**
     * Uploads a form that was marked as sent from outside this screen. An event with code "42"
     * matches only a stored form with id 42 that is not already sent; otherwise the result is
     * empty and nothing is uploaded.
     */
    static ObservableSource<ActionContext> uploadSentFormEvent(FormOverviewController controller, long templateId, Study study, long kidId, AppMessageEvent event){
        Study eStudy = controller.getRefreshedStudy();
        Form eForm = ListUtils.find(eStudy.formulars, ef -> ef.template_id == templateId);
        if(event.code!=null && event.code.equals(String.valueOf(eForm.id)) && !eForm.sent){
            // Only study 8 merges its computed scores into the content here, unlike the send
            // button's path, which does this for studies 7, 8 and 9.
            if(study.id == 8){
                JsonBody scores = Utils.calculateScores(controller.formDocument);
                for(String key: (Set<String>) scores.keySet()){
                    JsonBody scoreValue = scores.get(key);
                    eForm.content.put(key, scoreValue.getValue());
                }
            }
            // The fresh "set_form_as_sent" context is what the upload returns, and the resume
            // subscriber reads its code and status.
            ActionContext context2 = new ActionContext("set_form_as_sent");
            return ServiceLocator.getInstance().get(StudiesService.class).uploadFormData(eForm.content, eForm.id, templateId, kidId, true, controller.formDocument.isComplete(), eForm.encrypted, context2);
        }
        return Observable.empty();
    }
}
