/*
 * Runs a two-step flow for registering a new email address: the user enters an address, the
 * backend sends a confirmation code to it, and the user then enters that code to get a
 * confirmation token. onCreate builds both steps as panels inside one scrolling Yoga layout and
 * shows one at a time by switching each panel's display between NONE and FLEX. A pending address
 * in encrypted preferences, together with a send timestamp under 20 hours old, opens the screen
 * directly on the code panel. Each button's clicks drive an RxJava chain: validation and the
 * progress dialog on the click thread, the request on the io scheduler, and the result dialogs and
 * panel switches back on the main thread. On success the token and address go to
 * RegisterDispatcher, and the activity starts whichever step it returns.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import xml.XmlResponse;

import io.reactivex.rxjava3.schedulers.Schedulers;

import network.RequestHeaders;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import storage.PreferenceStore;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NewEmailActivity extends ToolbarActivity
{
  /**
   * Address-entry panel; it is hidden whenever the code panel is switched on, and shown again from
   * the resend hint.
   */
  private YLayout mailInputLo;
  /**
   * Code-entry panel; it starts hidden and becomes visible after a successful send or when a
   * recent pending address is found.
   */
  private YLayout codeInputLo;

  /**
   * Shared by both click handlers: it is created when a click passes validation and dismissed in
   * the success or error branch of that subscription.
   */
  ProgressDialog progressDialog;

  /**
   * Field key of the address field; other lookups use the same literal "mail".
   */
  private final String MAIL = "mail";
  private Form frm;
  private Form confirmForm;

  /**
   * Address the code was sent to. It is loaded from encrypted preferences in onCreate (empty
   * string if none) and replaced on each valid submit. It feeds the code panel title and is sent
   * with the pin.
   */
  private String savedEmail;

  /**
   * Preferences key for the epoch-millisecond time of the last successful send request.
   */
  public static final String NEW_EMAIL_SENT_LMD = "pa_nes_lmd";
  /**
   * Keys under which the confirmed address and token are handed to RegisterDispatcher.
   */
  public static final String SAVED_EMAIL_ADDRESS = "email_address";
  public static final String EMAIL_CONFIRMATION_TOKEN = "email_confirmation_token";

  /**
   * Encrypted-preferences key holding the address awaiting confirmation.
   */
  public final String CURRENT_NEW_EMAIL_TAG = "pa_cne_tag";

  /**
   * Kept as a field so its text can be rewritten with the new address after a successful send.
   */
  private TextLayout codeReadyTitle;

  @Override
  protected void onFirstLayoutPass(int width, int height) {
    super.onFirstLayoutPass(width, height);
    // Recomputes the Yoga tree for the given size, then pushes the results onto the views; the
    // same two steps repeat on every layout change.
    root.calculateLayout(width, height);
    root.apply();
  }

  @Override
  protected void onLayoutChange(int width, int height) {
    super.onLayoutChange(width, height);
    root.calculateLayout(width, height);
    root.apply();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Reads the key written by onSaveInstanceState. Only the address form is saved, so a typed
    // confirmation code is not restored.
    String storedFormData = savedInstanceState.getString("saved_form_data");
    if (null != storedFormData) {
      restoreValuesFromJSon(storedFormData);
    }
  }

  /**
   * Parses the saved JSON and writes each key into the matching field of frm. Multi-select list
   * fields hold a JSON array string that Gson turns into a HashSet, and a failed parse leaves that
   * field as it was. Every other field takes the raw string. A JSONException ends the loop,
   * keeping the keys already restored.
   */
  private void restoreValuesFromJSon(String jsonString) {
    try {
      JSONObject json = new JSONObject(jsonString);
      Iterator iter = json.keys();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        // frm exists here because onCreate runs before onRestoreInstanceState.
        Field field = frm.getField(key);
        if (field instanceof ListField) {
          ListField listField = (ListField) field;
          if (listField.isMultiple) {
            try {
              Gson gson = new Gson();
              Type type = new TypeToken<HashSet<String>>() {}.getType();
              listField.setValues((HashSet<String>) gson.fromJson(json.getString(key), type));  // value contains json-string of array
            } catch (Exception listerr){
              // do nothing
            }
          } else
            frm.setValue(key, json.getString(key));
        } else {
          frm.setValue(key, json.getString(key));
        }
      }
    } catch (JSONException e) {
      Log.e("ToolbarActivity", "error restoring form values", e);
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if(null != frm) {
      // Form values are a String-to-String map, so the whole form fits in one JSON object string.
      HashMap<String, String> valMap = frm.getValues();
      JSONObject json = new JSONObject(valMap);
      outState.putString("saved_form_data", json.toString());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause()  {
    super.onPause();
  }

  @Override
  protected void onResume()  {
    super.onResume();
  }

  @Override
  protected void handle401Error(AppMessageEvent event) {
    // Overridden to only log, so a 401 event on this screen does not run the superclass handling.
    Log.d("ToolbarActivity", "Do nothing");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Keeps the keyboard closed when the screen opens, even though the first panel is a text
    // field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    YToolbarTextButton helpBtn = new YToolbarTextButton(this);
    helpBtn.setCaption("Problem?");
    toolbar.addRightButton(helpBtn);
    // The help dialog's negative button opens TextViewActivity with the "help" view; the positive
    // button only closes the dialog.
    helpBtn.setOnClickListener(v -> {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(Strings.get("alert_problem_title"));
      dialog.setMessage(Strings.get("alert_problem_message"));
      dialog.setPositiveButton(Strings.get("ok"), (d, id) -> d.cancel());
      dialog.setNegativeButton(Strings.get("Support kontaktieren"), (d, id) -> {
        Intent intent = new Intent(this, TextViewActivity.class);
        intent.putExtra("view_url", "help");
        startActivity(intent);
        d.cancel();
      });
      dialog.show();
    });

    ScrollView sv = new ScrollView(this);
    // The ScrollView is wrapped in a YLayout so the content can grow past the screen height and
    // scroll.
    YLayout scrollViewLo = new YLayout(sv);
    root.appendChild(scrollViewLo);

    YLayout content = new YLayout(this);
    content.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
    content.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
    content.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));
    scrollViewLo.appendChild(content);

    mailInputLo = new YLayout(this);
    content.appendChild(mailInputLo);

    TextLayout heading = new TextLayout(this);
    heading.setText2(Strings.get("new_email_to_register_hint"));
    heading.applyStyles("label.colored");
    heading.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    heading.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));
    mailInputLo.appendChild(heading);

    // Address form with one field, which must be non-empty and pass the email validator before any
    // request is made.
    frm = new Form();

    frm.controlset = "whitefields";
    frm.addField(
      new StringField("mail", "")
        .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT)
        .setCaption("")
        .setPlaceholder(Strings.get("email_address"))
        .addValidator(new NotemptyValidator())
        .addValidator(new EmailValidator())
    );

    YLayout yLayout = frm.createYlayouts(this);
    yLayout.setWidthPercent(100);
    yLayout.setMaxWidth(LayoutDimens.dp(360));
    yLayout.setAlignSelf(YogaAlign.CENTER);
    yLayout.setPadding(YogaEdge.TOP, LayoutDimens.fillSize());
    yLayout.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));

    mailInputLo.appendChild(yLayout);

    GreenButton submitBtn = new GreenButton(this);
    submitBtn.setCaption(Strings.get("ok"), false);
    // Subscribes to the button's clicks at once; the subscription lives until disposed or until an
    // error ends it.
    sendEmailClickHandler(submitBtn);

    YLayout btnLo = submitBtn.getLayout();
    btnLo.setAlignSelf(YogaAlign.CENTER);
    btnLo.setWidthPercent(100);
    btnLo.setMaxWidth(LayoutDimens.dp(360));
    btnLo.setHeight(LayoutDimens.dp(46));
    mailInputLo.appendChild(btnLo);

    // --- CODE INPUT FORM ---

    codeInputLo = new YLayout(this);
    // Hidden by default; it is shown below only if a recent pending address exists.
    codeInputLo.setDisplay(YogaDisplay.NONE);
    content.appendChild(codeInputLo);

    // Pending address from a previous successful send, or "" when none was stored.
    savedEmail = ServiceLocator.getInstance().get(EncryptedSharedPrefService.class).getSecureString(CURRENT_NEW_EMAIL_TAG, "");

    boolean sharedPrefValid = false;
    // Without preferences sharedPrefValid stays false, so the address panel is shown.
    if(null != PreferenceStore.getPreferences()) {
      long savedLMD = PreferenceStore.getPreferences().getLong(NEW_EMAIL_SENT_LMD, 0);
      Date nowDate = new Date();
      long curLMD = nowDate.getTime(); // millis
      long diff = curLMD - savedLMD;
      // 20*60*60000 = 72,000,000 ms, which is 20 hours. A send 19 hours ago gives a diff of
      // 68,400,000 and counts as valid. A missing timestamp defaults to 0, so diff equals the
      // current epoch time and the check fails.
      sharedPrefValid = diff < (20*60*60000); // not older than 20 hrs
    }

    codeReadyTitle = new TextLayout(this);
    // Filled with the stored address at creation; the success branch of the send handler rewrites
    // it.
    codeReadyTitle.setText2(Strings.format("email_code_ready_title", new String[]{savedEmail.toUpperCase()}));
    codeReadyTitle.applyStyles("label.colored.bold");
    codeReadyTitle.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    codeReadyTitle.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));
    codeInputLo.appendChild(codeReadyTitle);

    TextLayout codeReadyHint = new TextLayout(this);
    codeReadyHint.setText2(Strings.get("email_code_ready_hint"));
    codeReadyHint.applyStyles("label.colored");
    codeReadyHint.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    codeReadyHint.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));

    confirmForm = new Form();
    confirmForm.controlset = "whitefields";
    // Single code field with only a non-empty check; spaces are removed before sending.
    confirmForm.addField(
      new StringField("email_confirmation_code", "")
        .setCaption("")
        .setPlaceholder(Strings.get("email_confirmation_code_input"))
        .addValidator(new NotemptyValidator())
    );

    YLayout confirmylayouts = confirmForm.createYlayouts(this);
    confirmylayouts.setPadding(YogaEdge.TOP, LayoutDimens.dp(1));
    confirmylayouts.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));
    codeInputLo.appendChild(confirmylayouts);

    GreenButton confirmBtn = new GreenButton(this);
    confirmBtn.setCaption(Strings.get("confirm"), false);
    confirmEmailClickHandler(confirmBtn);

    YLayout confirmBtnLo = confirmBtn.getLayout();
    confirmBtnLo.setAlignSelf(YogaAlign.CENTER);
    confirmBtnLo.setWidthPercent(100);
    confirmBtnLo.setMaxWidth(LayoutDimens.dp(360));
    confirmBtnLo.setHeight(LayoutDimens.dp(46));
    codeInputLo.appendChild(confirmBtnLo);

    // Both a non-empty pending address and a fresh timestamp are required to skip straight to code
    // entry.
    if(!savedEmail.isEmpty() && sharedPrefValid) {
      codeInputLo.setDisplay(YogaDisplay.FLEX);
      mailInputLo.setDisplay(YogaDisplay.NONE);
    }

    TextLayout resendHint = new TextLayout(this);
    resendHint.setText2(Strings.get("email_reenter_hint"));
    resendHint.applyStyles("label.colored");
    resendHint.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    resendHint.setMargin(YogaEdge.TOP, LayoutDimens.dp(32));

    // Tapping the hint swaps the panels back, and applyToChildren pushes the display change to the
    // views. The stored address and timestamp stay, so reopening within 20 hours shows the code
    // panel again.
    resendHint.view.setOnClickListener(v -> {
      // show mail input again
      codeInputLo.setDisplay(YogaDisplay.NONE);
      mailInputLo.setDisplay(YogaDisplay.FLEX);
      root.applyToChildren();
    });

    codeInputLo.appendChild(resendHint);

    attachLayoutListeners();

    // Adds the finished Yoga root as content filling the window below the toolbar setup.
    addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }


  /**
   * Asks RegisterDispatcher for the intent after the step named in this activity's "current_step"
   * extra. This activity is not finished here, so it stays on the back stack.
   */
  private void goToNextStep() {
    RegisterDispatcher appRegisterStatus = RegisterDispatcher.getInstance();
    Intent intent = appRegisterStatus.activityForNextStep(this, getIntent().getStringExtra("current_step"));
    startActivity(intent);
  }

  /**
   * Click pipeline for the address. map validates on the click thread: an invalid form shows the
   * first error and emits false, while a valid one stores savedEmail, shows progress and emits
   * true. flatMap turns false into an empty stream, so nothing reaches subscribe. For true it
   * POSTs the client id and trimmed address as headers. A 2xx status is a success and persists the
   * address and send time, which onCreate reads on the next visit.
   */
  private void sendEmailClickHandler(GreenButton button) {
    Disposable d = button.onClick()
      .map(yLayout -> {
        frm.validate();

        if (frm.isValid()) {
          // Set before the request so the success dialog and title can use it. It is stored
          // untrimmed, while the header gets the trimmed value.
          savedEmail = frm.getField(MAIL).getValue();
          progressDialog = ProgressDialog.show(yLayout.getContext(), "", Strings.get("progress_dialog_generic_message"));
          return true;
        } else {
          Log.d("ToolbarActivity", "frm is not valid");

          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          dialog.setTitle(Strings.get("error"));
          dialog.setMessage(frm.getFirstErrorString(""));
          dialog.setPositiveButton(Strings.get("ok"), (d1, id) -> d1.cancel());
          dialog.show();

          return false;
        }
      })
      .observeOn(Schedulers.io())
      .flatMap(aBoolean -> {
        if (aBoolean) {
          String email = frm.getField("mail").getValue();

          ActionContext actionContext = new ActionContext("check_new_email");
          RequestHeaders headers = new RequestHeaders()
            .addHeader("client_id", Strings.get("client_id"))
            .addHeader("email", email.trim());
          actionContext.put("request", headers);
          NetworkingService netService = ServiceLocator.getInstance().get(NetworkingService.class);

          return netService
            .performBackendJSONRequest("POST", "patient_api/v2/patients/email", null, actionContext)
            .map(acontext -> {
              int statusCode = acontext.get("code");
              // Only 200–299 counts as success; for example 204 succeeds and 410 or 500 become
              // ERROR.
              if ( (statusCode > 299 || statusCode < 200) ) {
                acontext.status = ActionContext.ResultStatus.ERROR;
              } else {
                acontext.status = ActionContext.ResultStatus.SUCCESS;
                EncryptedSharedPrefService encSp = ServiceLocator.getInstance().get(EncryptedSharedPrefService.class);
                encSp.saveSecureString(CURRENT_NEW_EMAIL_TAG, email);
                SharedPreferences sharedPref = PreferenceStore.getPreferences();
                sharedPref.edit().putLong(NEW_EMAIL_SENT_LMD, new Date().getTime()).apply();
              }
              return acontext;
            });
        } else {
          return Observable.empty();
        }
      })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(actionContext -> {
          if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          // On success the info dialog is shown, the title is refreshed and marked dirty so Yoga
          // remeasures the new text, and the panels swap. Focus is then cleared from the address
          // field that just went hidden.
          if(actionContext.status == ActionContext.ResultStatus.SUCCESS) {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setTitle(Strings.get("email_code_sent"));
            dialog.setMessage(Strings.format("email_code_sent_message", new String[]{savedEmail.toUpperCase()}));
            dialog.setPositiveButton(2131887104, null);
            dialog.show();
            codeReadyTitle.setText2(Strings.format("email_code_ready_title", new String[]{savedEmail.toUpperCase()}));
            codeReadyTitle.dirty();
            codeInputLo.setDisplay(YogaDisplay.FLEX);
            mailInputLo.setDisplay(YogaDisplay.NONE);
            this.root.applyToChildren();

            View focusView = this.getCurrentFocus();
            if (focusView != null) {
              focusView.clearFocus();
            }
          } else if(actionContext.status == ActionContext.ResultStatus.ERROR) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            int code = actionContext.get("code");
            // 410 opens BackendInfoActivity with the "410_error" marker and still shows a dialog
            // with only a title. Other codes show the backend message and the status code.
            if(code == 410) {
              dialog.setTitle("App Version ist nicht aktuell");
              Intent intent = new Intent(this, BackendInfoActivity.class);
              intent.putExtra("error_code", "410_error");
              this.startActivity(intent);
            } else {
              dialog.setTitle("Die Anmeldung ist fehlgeschlagen");
              dialog.setMessage(actionContext.message + "\nNennen Sie bitte bei der Support-Anfrage diesen Code: " + actionContext.getString("code"));
            }
            dialog.setPositiveButton(2131887104, null);
            dialog.show();

            String mailAddress = frm.getField("mail").getValue();
            // Records the entered address with the failure message and status code in the
            // Crashlytics log.
            FirebaseCrashlytics.getInstance().log(mailAddress + ": login error: " + actionContext.message + ", code: " + code);
          }
        },
        error -> {
          // Subscribe again so later taps on the button are still handled.
          sendEmailClickHandler(button);
          if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          Log.d("ToolbarActivity", "login error: " + error.getMessage());
          // Shown for transport or processing errors, which end the stream instead of arriving as
          // an ERROR status.
          dialog.setMessage(Strings.get("login_error") + "\nTechnische Fehlermeldung: " + error.getMessage());
          dialog.setPositiveButton(2131887104, null);
          dialog.show();

          String mailAddress = frm.getField("mail").getValue();
          FirebaseCrashlytics.getInstance().log(mailAddress + ": new email confirm error: " + error.getMessage());
        }
      );

    // Stored with the activity's other subscriptions in disposables.
    disposables.add(d);
  }



  /**
   * Click pipeline for the code, with the same validate, request and result layout as the send
   * handler. The code, with spaces removed, goes out as the pin header together with the client id
   * and trimmed savedEmail. This call reads an XML response: a non-2xx status or missing or empty
   * text is an ERROR. Otherwise the text becomes the confirmation token stored in
   * RegisterDispatcher next to the address.
   */
  private void confirmEmailClickHandler(GreenButton button) {
    Disposable d = button.onClick()
      .map(yLayout -> {
        confirmForm.validate();

        if (confirmForm.isValid()) {
          progressDialog = ProgressDialog.show(yLayout.getContext(), "", Strings.get("progress_dialog_generic_message"));
          return true;
        } else {
          Log.d("ToolbarActivity", "frm is not valid");

          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          dialog.setTitle(Strings.get("error"));
          dialog.setMessage(confirmForm.getFirstErrorString(""));
          dialog.setPositiveButton(Strings.get("ok"), (d1, id) -> d1.cancel());
          dialog.show();

          return false;
        }
      })
      .observeOn(Schedulers.io())
      .flatMap(aBoolean -> {
        if (aBoolean) {
          String confirmToken = confirmForm.getField("email_confirmation_code").getValue();
          // Strips spaces typed into the code, e.g. "123 456" becomes "123456".
          confirmToken = confirmToken.replaceAll(" ", "");

          ActionContext actionContext = new ActionContext("confirm_new_email");
          RequestHeaders headers = new RequestHeaders()
            .addHeader("client_id", Strings.get("client_id"))
            .addHeader("pin", confirmToken)
            .addHeader("email", savedEmail.trim());
          actionContext.put("request", headers);
          NetworkingService netService = ServiceLocator.getInstance().get(NetworkingService.class);

          return netService
            .performBackendRequest("POST", "patient_api/v2/patients/confirm_email", null, actionContext)
            .map(acontext -> {
              int statusCode = acontext.get("code");
              if ( (statusCode > 299 || statusCode < 200) ) {
                acontext.status = ActionContext.ResultStatus.ERROR;
                return acontext;
              }

              XmlResponse xmlResp = acontext.get("xml");

              // A 2xx reply without token text is still treated as a failure, so
              // RegisterDispatcher never receives an empty token.
              if (null == xmlResp || null == xmlResp.text || xmlResp.text.isEmpty()) {
                acontext.status = ActionContext.ResultStatus.ERROR;
              } else {
                acontext.status = ActionContext.ResultStatus.SUCCESS;
                RegisterDispatcher appRegisterStatus = RegisterDispatcher.getInstance();
                appRegisterStatus.setValue(EMAIL_CONFIRMATION_TOKEN, xmlResp.text);
                appRegisterStatus.setValue(SAVED_EMAIL_ADDRESS, savedEmail);
              }
              return acontext;
            });
        } else {
          return Observable.empty();
        }
      })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(actionContext -> {
          if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          if(actionContext.status == ActionContext.ResultStatus.SUCCESS) {
            // Only a stored token leads to the next registration step.
            goToNextStep();
          } else if(actionContext.status == ActionContext.ResultStatus.ERROR) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            int code = actionContext.get("code");
            if(code == 410) {
              dialog.setTitle("App Version ist nicht aktuell");
              Intent intent = new Intent(this, BackendInfoActivity.class);
              intent.putExtra("error_code", "410_error");
              this.startActivity(intent);
            } else {
              dialog.setTitle("Die Anmeldung ist fehlgeschlagen");
              dialog.setMessage(actionContext.message + "\nNennen Sie bitte bei der Support-Anfrage diesen Code: " + actionContext.getString("code"));
            }
            dialog.setPositiveButton(2131887104, null);
            dialog.show();

            // Logs whatever the address field currently holds, along with the failure message and
            // code.
            String mailAddress = frm.getField("mail").getValue();
            FirebaseCrashlytics.getInstance().log(mailAddress + ": login error: " + actionContext.message + ", code: " + code);
          }
        },
        error -> {
          // Subscribe again so later taps on the button are still handled.
          confirmEmailClickHandler(button);
          // Dismissed after re-subscribing so the spinner never stays over the error dialog.
          if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          Log.d("ToolbarActivity", "login error: " + error.getMessage());
          dialog.setMessage(Strings.get("login_error") + "\nTechnische Fehlermeldung: " + error.getMessage());
          dialog.setPositiveButton(2131887104, null);
          dialog.show();

          String mailAddress = frm.getField("mail").getValue();
          FirebaseCrashlytics.getInstance().log(mailAddress + ": new email confirm error: " + error.getMessage());
        }
      );

    // Stored with the activity's other subscriptions in disposables.
    disposables.add(d);
  }



}
