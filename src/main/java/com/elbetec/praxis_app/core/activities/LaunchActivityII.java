/*
 * Builds the start screen for users who are not logged in; MainActivity sends them here. onCreate
 * builds a Yoga tree under the inherited root inside a ScrollView: a logo, header texts taken from
 * Strings, an info icon that opens TextViewActivity, a new-account button, a login link and, for
 * the "ains" variant, a bottom logo. It also starts a background device check whose result may
 * show a warning dialog. The tree has to be complete before attachLayoutListeners and
 * addContentView run. After that, onFirstLayoutPass and onLayoutChange compute and apply the
 * layout against root. Both error hooks are overridden to only log, so this screen does not react
 * to those events in any other way.
 */
package com.elbetec.praxis_app.core.activities;

import common.ActionContext;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.settings.activities.SettingsBackendEnvActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DrJane;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LaunchActivityII extends ToolbarActivity {

    private TextLayout currentEnv;

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void openBackendSettings(View v) {
        Intent intent = new Intent(LaunchActivityII.this, SettingsBackendEnvActivity.class);
        startActivity(intent);
    }

    private void validatePassword(View v) {
        Disposable d = AccountSource
                .validatePassword("12345678")
                .subscribe(r -> {
                    if (r.status == ActionContext.ResultStatus.SUCCESS) {
                        Log.d(TAG, "Password Validation Success");
                    } else {
                        Log.d(TAG, "Password Validation Error: " + r.message);
                    }
                });
        disposables.add(d);
    }

    /**
     * Replaces the inherited handling of 401 message events with a log line, so an unauthorized
     * response while this screen is shown leads to nothing else.
     */
    @Override
    protected void handle401Error(@NonNull AppMessageEvent ev) {
        Log.d(TAG, "Do nothing");
    }

    /**
     * Also reduced to a log line, so this screen performs no error-code handling of its own.
     */
    @Override
    protected void handleErrorCodes() {
        Log.d(TAG, "Do nothing");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideToolbar();

        // Only the "hap" variant gets an opaque white root background; every other variant keeps
        // whatever background root already has.
        if(Strings.get("app_var").equals("hap")) {
            root.view.setBackgroundColor(0xFFFFFFFF);           // white background
        }

        // The content column sits inside a ScrollView, and its layout overflow is set to SCROLL,
        // so content taller than the screen, such as on small devices or with long descriptions,
        // can be scrolled instead of being clipped.
        ScrollView scrollView = new ScrollView(this);
        YLayout layoutScroll = new YLayout(scrollView);
        root.appendChild(layoutScroll);
        layoutScroll.setOverflow(YogaOverflow.SCROLL);
        layoutScroll.setFlexDirection(YogaFlexDirection.COLUMN);

        YLayout vlayout = new YLayout(this);
        layoutScroll.appendChild(vlayout);
        vlayout.setFlexDirection(YogaFlexDirection.COLUMN);
        vlayout.setAlignItems(YogaAlign.CENTER);
        vlayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(20));
        // Giving the column the full height of the scroll layout leaves free vertical space that
        // the flex-grow spacer of the "ains" branch can take up.
        vlayout.setHeightPercent(100f);

        ImageView logoImageView = new ImageView(this);
        logoImageView.setImageResource(R.drawable.praxis);
        YLayout logoLayout = new YLayout(logoImageView);
        vlayout.appendChild(logoLayout);
        logoLayout.setWidth(LayoutDimens.dp(80));
        logoLayout.setHeight(LayoutDimens.dp(80));
        logoLayout.setMargin(YogaEdge.TOP, LayoutDimens.dp(60));

        // info texts:

        TextLayout textLayout1 = new TextLayout(this);
        vlayout.appendChild(textLayout1);
        String text1 = Strings.get("app_header");
        String text2 = Strings.get("app_name");
        // This is the header fallback. If app_header is "" and app_name is "N", one label shows
        // "N" and the second label is skipped. If app_header is "H", the labels show "H" and then
        // "N".
        if(text1.isEmpty()) {
            text1 = text2;
            text2 = "";
        }
        textLayout1.setText2(text1);
        textLayout1.applyStyles("label.appName.colored");
        textLayout1.setMargin(YogaEdge.TOP, LayoutDimens.dp(4));

        // The second label appears only when a header was set and app_name is also non-empty.
        if(!text2.isEmpty()) {
            TextLayout textLayout2 = new TextLayout(this);
            vlayout.appendChild(textLayout2);
            textLayout2.setText2(text2);
            textLayout2.applyStyles("label.appName2.colored");
        }

        String text3 = Strings.get("app_description");
        // The description is optional. When it is present it takes the full width, capped at
        // 400dp, so long text wraps inside a readable column on wide screens.
        if(!text3.isEmpty()) {
            TextLayout textLayout3 = new TextLayout(this);
            vlayout.appendChild(textLayout3);
            textLayout3.setText2(text3);
            textLayout3.applyStyles("label.centered.colored");
            textLayout3.setMargin(YogaEdge.TOP, LayoutDimens.dp(8));

            textLayout3.setWidthPercent(100f);
            textLayout3.setMaxWidth(LayoutDimens.dp(400));
        }

        // info icon:

        IconNode infoIcon = new IconNode(this);
        YLayout iconLayout = new YLayout(infoIcon);
        vlayout.appendChild(iconLayout);
        iconLayout.setMargin(YogaEdge.TOP, LayoutDimens.dp(8));
        infoIcon.setCaption("\ue88f");
        // The extra value is a page key, not a link. TextViewActivity appends ".html" to it and
        // reads that file from PreferenceStore, so the "hap" variant loads "about.html" and the
        // others load "ueberdieapp.html".
        infoIcon.setOnClickListener((v) -> {
            Intent aboutIntent = new Intent(this, TextViewActivity.class);
            if(Strings.get("app_var").equals("hap")) {
                aboutIntent.putExtra(TextViewActivity.VIEW_URL, "about");
            } else {
                aboutIntent.putExtra(TextViewActivity.VIEW_URL, "ueberdieapp");
            }
            startActivity(aboutIntent);
        });

        // new-account button:

        YLayout createAccountLayout = new YLayout(this);
        // This container groups the button and the login row under one 60dp top margin and an 18dp
        // bottom margin, and centres both of them.
        vlayout.appendChild(createAccountLayout);
        createAccountLayout.setMinHeight(LayoutDimens.dp(50));
        createAccountLayout.setWidthPercent(100f);
        createAccountLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        createAccountLayout.setAlignItems(YogaAlign.CENTER);
        createAccountLayout.setMargin(YogaEdge.TOP, LayoutDimens.dp(60));
        createAccountLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(18));

        GreenButton createNewAccountButton = new GreenButton(this);
        YLayout createNewAccountButtonLayout = new YLayout(createNewAccountButton);
        createAccountLayout.appendChild(createNewAccountButtonLayout);
        createNewAccountButton.setCaption(Strings.get("new_account"));
        createNewAccountButtonLayout.setHeight(LayoutDimens.dp(40));
        createNewAccountButtonLayout.setWidthPercent(100f);
        // The button stretches to the row width but never grows beyond 360dp.
        createNewAccountButtonLayout.setMaxWidth(LayoutDimens.dp(360));
        // The dispatcher is a shared singleton. It is cleared before it supplies the activity for
        // the first step, so each tap begins a registration run from that first step.
        createNewAccountButton.setOnClickListener((v) -> {
            RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
            dispatcher.clear();
            startActivity(dispatcher.activityForFirstStep(getApplicationContext()));
        });


        // already-registered + login link:

        YLayout registerLayout = new YLayout();
        createAccountLayout.appendChild(registerLayout);
        // This row lays out the "already registered" text and the login link side by side, centred
        // horizontally and vertically.
        registerLayout.setFlexDirection(YogaFlexDirection.ROW);
        registerLayout.setJustifyContent(YogaJustify.CENTER);
        registerLayout.setAlignItems(YogaAlign.CENTER);
        registerLayout.setPadding(YogaEdge.TOP, LayoutDimens.dp(18));

        TextLayout alreadyRegisteredTextView = new TextLayout(this);
        registerLayout.appendChild(alreadyRegisteredTextView);
        alreadyRegisteredTextView.setText2(Strings.get("already_registered"));
        alreadyRegisteredTextView.applyStyles("label.centered");

        CaptionLayout loginTextView = new CaptionLayout(this);
        YLayout loginTextViewLayout = new YLayout(loginTextView);
        registerLayout.appendChild(loginTextViewLayout);
        loginTextView.applyCaptionStyles("label.centered.colored");
        loginTextView.setCaption(Strings.get("login"), false);
        // The 36dp minimum height gives the login link a tap area taller than its text line.
        loginTextViewLayout.setMinHeight(LayoutDimens.dp(36));
        loginTextViewLayout.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));

        loginTextView.setOnClickListener((v) -> {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        });

        // additional logo at the bottom (ains):

        if(Strings.get("app_var").equals("ains")) {

            // spacer:
            YLayout spacer1 = new YLayout(this);
            spacer1.setMinHeight(LayoutDimens.dp(20));
            spacer1.setFlexGrow(1f);
            vlayout.appendChild(spacer1);

            ImageView logoImageView2 = new ImageView(this);
            logoImageView2.setImageResource(R.drawable.scg_ccpe);
            YLayout logoLayout2 = new YLayout(logoImageView2);
            logoLayout2.setWidth(LayoutDimens.dp(240));
            logoLayout2.setHeight(LayoutDimens.dp(240));
            vlayout.appendChild(logoLayout2);
        }

        // check for Dr-Jane device:

        currentEnv = new TextLayout(this);
        currentEnv.setDisplay(YogaDisplay.NONE);

        // The device check runs off the main thread on the io scheduler, and its result
        // is delivered on the main thread before the dialog is built, since dialogs must be
        // shown on the UI thread.
        Disposable d = Observable.just("detect_root")
                .subscribeOn(Schedulers.io())
                .map(ignored -> {
                    // The "detect_root" value emitted by just is ignored; its single emission only
                    // triggers this check on the io thread.
                    DrJane drJane = new DrJane(this);
                    return drJane.isDrJane();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isRooted -> {
                    // The dialog is built only when the check returns true. On false, the screen
                    // stays as built.
                    if(isRooted) {
                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(LaunchActivityII.this);
                        dlgBuilder.setTitle(Strings.get("device_security_hint_title"));
                        dlgBuilder.setMessage(Strings.get("device_rooted_hint"));
                        // The positive button just cancels the dialog, and the launch screen stays
                        // usable behind it.
                        dlgBuilder.setPositiveButton(Strings.get("Einverstanden"), (dialog, id) -> {
                            dialog.cancel();
                        });
                        dlgBuilder.show();
                    }
                });

        // The subscription is kept in the inherited disposables collection, the same collection
        // that the other subscriptions of this activity use.
        disposables.add(d);


        // Listeners are attached only after the whole tree exists. Root's view is then added to
        // fill the window, and the first layout pass sizes it.
        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    /**
     * Yoga computes frames for the whole tree at the reported width and height, and apply then
     * pushes them onto the Android views. This repeats in onLayoutChange whenever the reported
     * size changes.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
