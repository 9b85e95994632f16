/*
 * Shows a re-login screen for the last known account: a password form, a login button and a logout
 * link, laid out in a Yoga tree under the inherited root. A valid login click emits the password,
 * the token request runs on the IO thread, a 2xx result stores the new auth token there, and the
 * main thread then either opens TabActivity or shows an alert. Logout clears the application state
 * on a background thread and restarts at LaunchActivityII, first offering to share the backup key
 * as a PNG when the keystore holds one. The typed form values survive activity recreation as one
 * JSON string in the instance state bundle.
 */
package com.elbetec.praxis_app.account.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.BitmapProvider;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.schedulers.Schedulers;

import network.HttpResponse;
import network.RequestHeaders;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ReloginActivity extends ToolbarActivity {

        /**
         * Created on each valid login click and dismissed on the main thread once that request's
         * result arrives.
         */
        ProgressDialog progressDialog;
        /**
         * Intent extra read in onCreate; a non-empty value is reported to FirebaseService together
         * with the app's foreground or background state.
         */
        public static final String EXTRA_LOGOUT_REASON = "pa_logout_reason";

        /**
         * Replaces the inherited 401 handling with a log line, so a 401 event on this screen is
         * left to the login pipeline, where a 401 reply ends as an error alert.
         */
        @Override
        protected void handle401Error(AppMessageEvent err) {
            Log.d("ToolbarActivity", "Do nothing");
        }
        private Form frm;

        private final String MAIL = "mail";
        /**
         * Serves both as the password field's name and as the key used to read its value back from
         * the form.
         */
        private final String PASSWORD = "password";

        /**
         * Address of the last known account, filled in onCreate; it is sent as the email header
         * and shown in the intro and logout texts.
         */
        private String email = "";



        /**
         * Builds the logout confirmation. With a stored key the cancel slot becomes a save-key
         * button, so that path exports the QR code and closes the dialog without logging out.
         */
        private final View.OnClickListener onClickListenerLogOut = v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            KeystoreService ks = ServiceLocator.getInstance().get(KeystoreService.class);
            // A missing service or secure key yields no QR code, which selects the plain
            // confirm-and-cancel dialog.
            Bitmap qrcode = (ks != null && ks.secureKey != null) ? ks.keyAsQRCode() : null;

            if (qrcode != null) {
                String text = Strings.get("relogin_logout_confirm") + " " + Strings.get("saving_key_available");
                builder.setMessage(text);

                builder.setNegativeButton(Strings.get("ks_save_key"), (dialog, which) -> {
                    // User clicked "Save QR Code" button
                    exportPNG(qrcode);
                    dialog.cancel();
                });

            } else {
                builder.setMessage(Strings.get("relogin_logout_confirm"));
                builder.setNegativeButton(Strings.get("cancel"), (dialog, which) -> dialog.cancel());

            }

            builder.setPositiveButton(Strings.get("ok"), (dialog, which) -> {
                dialog.cancel();

                // Run MyApplication.instance.clear() in background

                CompletableFuture.runAsync(() -> {
                    // The clear runs on its own thread named app-clear; the completion stage is
                    // posted through a main-looper handler, so the restart below runs on the UI
                    // thread.
                    MyApplication.instance.clear();
                                }, java.util.concurrent.Executors.newSingleThreadExecutor(r -> new Thread(r, "app-clear")))
                        .whenCompleteAsync(((unused, throwable) -> {
                            if (throwable == null) {
                                Log.d("ToolbarActivity", "Clear succeeded", null);
                            } else {
                                Log.e("ToolbarActivity", "Clear failed", throwable);
                            }

                            // The restart happens whether the clear succeeded or threw; the flags
                            // clear the existing task, so back navigation cannot return to this
                            // screen.
                            Intent intent = new Intent(v.getContext(), LaunchActivityII.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }), (new Handler(Looper.getMainLooper()))::post);

            });
            builder.show();
        };


        /**
         * Wires the button's click stream to the token request. Each click validates the form
         * first; an invalid form shows its first error and emits nothing, so no request is made.
         * The pipeline moves to the IO thread for the request and token storage, then back to the
         * main thread to dismiss the progress dialog and react to the status code.
         */
        private void loginClickHandler(GreenButton btn) {

            Observable<String> ds = btn.onClick().flatMap((v) -> {
                frm.validate();
                if (frm.isValid()) {
                    progressDialog = ProgressDialog.show(v.getContext(), "", Strings.get("progress_dialog_generic_message"));
                    // The emitted password only lets the chain continue; the request reads the
                    // password from the form again.
                    return Observable.just(frm.getField(PASSWORD).getValue());
                } else {
                    Log.d("ToolbarActivity", "frm is not valid");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    builder.setMessage(frm.getFirstErrorString(""));
                    builder.setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel());
                    builder.show();
                    return Observable.empty();
                }
                });
            Disposable disposable = ds // change thread
                    .observeOn(Schedulers.io())
                    .flatMap((password) -> {
                        // Send request to server
                        ActionContext actx = new ActionContext("sign_in_for_new_token");
                        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
                        // Credentials travel as request headers, with grant_type password and the
                        // email captured in onCreate.
                        actx.put("request", new RequestHeaders()
                                .addHeader("client_id", "praxisapp")
                                .addHeader("flavor_id", Strings.get("client_id"))
                                .addHeader("praxisapp_client_id", Strings.get("client_id"))
                                .addHeader("grant_type", "password")
                                .addHeader("email", email)
                                .addHeader("password", frm.getField(PASSWORD).getValue()) );

                        return ns.performBackendJSONRequest("POST",
                                "patient_api/v1/oauth/token", null, actx);

                    }).doOnNext((action -> {
                        // The token and the refresh marker are stored on the IO thread, before the
                        // UI reacts, and only for a successful result: a reply other than 2xx
                        // (e.g. 401 or 410 with a JSON body) is a failed login.
                        if ((int) action.get("code") / 100 != 2) action.status = ActionContext.ResultStatus.ERROR;
                        if (action.status == ActionContext.ResultStatus.SUCCESS) {
                            // Reached only for a 2xx code; the whole response text is handed to
                            // AuthTokenService.
                            HttpResponse requestResult = (HttpResponse) action.get("response");

                            AuthTokenService authTokenService = ServiceLocator.getInstance().get(AuthTokenService.class);
                            authTokenService.updateAuthToken(requestResult.toString());
                            SharedPreferences preferences = PreferenceStore.getPreferences();
                            if (preferences != null) {
                                // apply writes the refresh marker asynchronously, so the
                                // subscriber does not wait on disk.
                                preferences.edit().putString("lastAccountRefresh", "2025-01-01 01:01:01").apply();
                            } else {
                                Log.e("ToolbarActivity", "SharedPreferences not available. Cannot save data.");
                            }
                        }
                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((action -> {
                        // Dismissed before any navigation or alert, for success and failure alike.
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        // handle response
                        final int code = (int) action.get("code");
                        // Codes mapped here set the alert text; codes not listed, such as 401,
                        // keep the ERROR status set on the IO thread and the message the request
                        // left in the context. Example: 503 is at least 500, so the server-error
                        // text is shown; 401 matches no branch and reaches the alert with its
                        // existing message.
                        if (code == 400) { // Bad Request
                            action.status = ActionContext.ResultStatus.ERROR;

                            action.message = "Falsche Logindaten";
                        } else if (code == 410) {
                            // A 410 opens the backend info screen; its status is already ERROR,
                            // so the alert below is shown as well.
                            Intent intent = new Intent(this, BackendInfoActivity.class);
                            intent.putExtra("error_code", "410_error");
                            startActivity(intent);

                        } else if (code == 0) {
                            // A code of 0 is treated as no reply from the server and gets the
                            // network-error text.
                            action.status = ActionContext.ResultStatus.ERROR;
                            action.message =  "Netzwerkfehler. Bitte schließen Sie die App, überprüfen Sie die Internetverbindung und versuchen Sie es später erneut.";
                        } else if(code >= 500) { // Internal Server Error
                            action.status = ActionContext.ResultStatus.ERROR;
                            action.message = "Serverfehler. Bitte schließen Sie die App und versuchen Sie es zu einem späteren Zeitpunkt erneut.";
                        }

                        // request was successful
                        if (action.status == ActionContext.ResultStatus.SUCCESS) {
                            // Success replaces the whole task with TabActivity, so this screen is
                            // gone from the back stack.
                            Intent intent = new Intent(this, TabActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (action.status == ActionContext.ResultStatus.ERROR) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(action.message);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        }
                    }));
            // Kept in the inherited disposables collection, as the export subscription is.
            disposables.add(disposable);
        }


        /**
         * Refills the form from the JSON written by onSaveInstanceState. Multi-select list fields
         * get their value parsed by Gson as a set of strings, and a parse failure leaves that
         * field as it was; every other key is set as a plain string. A JSONException is printed
         * and ends the restore.
         */
        private void restoreValuesFromJSon(String json) {
            try {
                JSONObject jsObject = new JSONObject(json);
                Iterator<String> it = jsObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Field field = frm.getField(key);
                    // Try to restore selected list items
                    if (field instanceof ListField && ((ListField) field).isMultiple) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<HashSet<String>>() {
                            }.getType();
                            ((ListField) field).setValues((HashSet) gson.fromJson(jsObject.getString(key), type));
                        } catch (Exception e) {
                            // Do nothing
                        }
                    } else {
                        frm.setValue(key, jsObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    /**
     * Bitmap vergrößern, über den BitmapProvider bereitstellen und teilen
     */
    @SuppressLint("CheckResult")
    private  void exportPNG(Bitmap qrcode) {

        // Guards direct calls; the logout dialog only offers this action when a QR code exists.
        if(qrcode == null){
            Toast.makeText(this, "Kein Sicherungsschlüssel vorhanden", Toast.LENGTH_LONG).show();
            return;
        }

        // Scaling and URI creation run on the IO thread; the share intent is started on the main
        // thread.
        Disposable disposable = Observable.just(qrcode).subscribeOn(Schedulers.io())
                .map((b) -> Bitmap.createScaledBitmap(b, b.getWidth() * 10, b.getHeight() * 10, false))
                .map(b -> {

                    // The scaled bitmap is handed to BitmapProvider before the URI is built, so
                    // the provider has the image when a receiving app opens the URI. Scaling by 10
                    // without filtering keeps module edges sharp: a 41x41 bitmap becomes 410x410.
                    BitmapProvider.setBitmapToShare(b);
                    // The file name is the app name normalized by Utils plus a fixed suffix, under
                    // the package's bitmapprovider authority.
                    return Uri.parse("content://" + getPackageName() + ".bitmapprovider/" + Utils.normalizeGermanString(Strings.get("app_name"), true) + "_Sicherungschluessel.png");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(understand -> {
                    if (understand != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, understand);
                        // Lets the receiving app read the content URI through this grant.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("image/png");

                        // commit writes synchronously, so the saved flag is stored before the
                        // chooser opens.
                        PreferenceStore.getPreferences().edit().putBoolean("qrcode_already_saved", true).commit();
                        startActivity(Intent.createChooser(intent, null));
                    } else {
                        Toast.makeText(this, "Kein Sicherungsschlüssel vorhanden", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }, (e) -> {
                    // error
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    // A failure while scaling or providing the bitmap is shown with its message
                    // instead of sharing.
                    builder.setMessage("Exception while saving QR Code: "+e.getMessage());
                    builder.setNegativeButton(Strings.get("cancel"), (dialog, which) -> dialog.cancel());
                    builder.show();
                });
        disposables.add(disposable);
    }



        /* Layout */
        @Override
        protected void onFirstLayoutPass(int w, int h) {
            super.onFirstLayoutPass(w, h);
            // Computes the Yoga layout of the inherited root for the given size, then applies it
            // to the views; onLayoutChange repeats this for each later size.
            root.calculateLayout(w, h);
            root.apply();
        }

        @Override
        protected void onLayoutChange(int w, int h) {
            super.onLayoutChange(w, h);
            root.calculateLayout(w, h);
            root.apply();
        }

        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Keeps the soft keyboard hidden when the window gains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            String logoutReason = getIntent().getStringExtra(EXTRA_LOGOUT_REASON);
            if (logoutReason != null && !logoutReason.isEmpty()) {
                // The app state is captured at the moment the logout reason is reported.
                String appState = MyApplication.instance.isAppInForeground() ? "foreground" : "background";
                FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
                firebaseService.logLogoutAttempt(appState, logoutReason);
            }


            toolbar.setDisplayHomeAsUpEnabled(false);
            toolbar.setTitle(Strings.get("app_name"));

            // The scroll view wraps the whole content column so it can scroll when taller than the
            // screen.
            ScrollView sv = new ScrollView(this);
            YLayout sv_layout = new YLayout(sv);
            root.appendChild(sv_layout);


            YLayout contentyl = new YLayout(this);
            contentyl.setPadding(YogaEdge.TOP, LayoutDimens.dp(30));
            contentyl.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
            contentyl.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(10));

            sv_layout.appendChild(contentyl);
            // Must be set before the texts below and before any login click, since both read it.
            email = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.email;

            TextLayout description = new TextLayout(this);
            description.setText2(Strings.format("relogin_intro", new String[]{email}));
            description.applyStyles("label.colored");
            description.setMargin(YogaEdge.HORIZONTAL, LayoutDimens.dp(20));
            description.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(30));
            contentyl.appendChild(description);


            /** Form*/
            frm = new Form();
            frm.controlset = "whitefields";
            // The form's only field; both validators run on each login click through frm.validate.
            StringField field = (StringField) new StringField(PASSWORD, "")
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .setCaption("")
                    .setPlaceholder(Strings.get("enter_password"))
                    .addValidator(new NotemptyValidator())
                    .addValidator(new TrimValidator());
            frm.addField(field);

            // The form is centered at full width, capped at 360dp, matching the button widths
            // below.
            YLayout form = frm.createYlayouts(this);
            form.setWidthPercent(100);
            form.setMaxWidth(LayoutDimens.dp(360));
            form.setAlignSelf(YogaAlign.CENTER);
            form.setPadding(YogaEdge.TOP, LayoutDimens.defaultSpacing());
            form.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(10));
            contentyl.appendChild(form);



            /** Login Button */
            GreenButton loginButton = new GreenButton(this);
            loginButton.setCaption(Strings.get("login"), false);
            // Subscribes the click stream now; frm is already built, and the handler reads it on
            // each click.
            loginClickHandler(loginButton);
            YLayout loginlayout = loginButton.getLayout();
            loginlayout.setAlignSelf(YogaAlign.CENTER);
            loginlayout.setWidthPercent(100);
            loginlayout.setMaxWidth(LayoutDimens.dp(360));
            loginlayout.setHeight(LayoutDimens.dp(46));
            contentyl.appendChild(loginlayout);


            /* Logout */
            CaptionLayout logoutButton = new CaptionLayout(this);
            logoutButton.setCaption(Strings.format("relogin_logout", new String[]{email}), false);
            logoutButton.applyCaptionStyles("label.darkColored");
            // The logout link opens the confirmation dialog built in onClickListenerLogOut.
            logoutButton.setOnClickListener(onClickListenerLogOut);

            YLayout layout = logoutButton.getLayout();
            layout.setAlignSelf(YogaAlign.CENTER);
            layout.setWidthPercent(100);
            layout.setMaxWidth(LayoutDimens.dp(360));
            layout.setHeight(LayoutDimens.dp(40));
            layout.setMargin(YogaEdge.TOP, LayoutDimens.dp(15));
            contentyl.appendChild(layout);

            attachLayoutListeners();

            // The root view is added only after the whole tree is built.
            this.addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Skipped while the form is not built; otherwise all values go into the bundle as one
            // JSON string under saved_form_data.
            if(frm !=null){
                HashMap<String,String> values = frm.getValues();
                String json = new JSONObject(values).toString();
                outState.putString("saved_form_data",json);
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            if(savedInstanceState!=null){
                // Runs after onCreate, so the form exists when the saved values are written back.
                restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
            }
        }

        @Override
        protected void onPause() {
            super.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
         }
    }
