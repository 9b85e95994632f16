/*
 * Shows the screen that follows creation of a security key: a header, an explanation, a red
 * warning, a button that opens the security key settings screen and a link that closes this
 * screen. A send-email button is also wired to a reactive chain that waits for a ready account,
 * rejects unverified accounts, checks connectivity once, sends the keystore's key through
 * AccountSource and reports the outcome in a dialog. All views are Yoga nodes under root; the
 * layout is computed on the first layout pass and recomputed whenever the size changes.
 */
package com.elbetec.praxis_app.core.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import io.reactivex.rxjava3.schedulers.Schedulers;

import network.ReachabilityService;

import de.elbetec.libs.layout.CaptionLayout;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class KeyCreatedPopupActivity extends ToolbarActivity {

    protected static final String TAG = "tab:";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d( TAG, "KeyCreatedPopupActivity");

        toolbar.setTitle(Strings.get("security_key"));
        // No up arrow in the toolbar; the skip link below closes the screen with finish().
        toolbar.setDisplayHomeAsUpEnabled(false);

        var scrollView = new ScrollView( this);
        var scrollLayout = new YLayout(scrollView);
        // The scroll layout takes all remaining height of root, so content taller than the screen
        // scrolls.
        scrollLayout.setFlex( 1.0f);
        root.appendChild( scrollLayout);

        var contentArea = new YLayout(this);
        scrollLayout.appendChild( contentArea);
        contentArea.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));

        var labelWithShadow = new TextLayout( this);
        contentArea.appendChild( labelWithShadow);
        labelWithShadow.applyStyles("label.colored.uppercased");
        labelWithShadow.setText2(Strings.get("ks_just_created_header"));
        labelWithShadow.setMargin(YogaEdge.HORIZONTAL,LayoutDimens.dp(16));
        labelWithShadow.setMargin(YogaEdge.BOTTOM,LayoutDimens.dp(10));

        var infoArea = new YLayout( this);
        contentArea.appendChild( infoArea);
        infoArea.view.setBackgroundColor( Color.WHITE);
        infoArea.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        infoArea.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));

        var labelInfoText = new TextLayout( this);
        infoArea.appendChild( labelInfoText);
        labelInfoText.applyStyles("label.black.centered");
        labelInfoText.setText2(Strings.get("ks_just_created_infotext"));
        labelInfoText.setWidthPercent(100.0F);
        labelInfoText.setMaxWidth(LayoutDimens.dp(600));
        // Full width capped at 600dp and centered: in a 900dp-wide info area (868dp after the 16dp
        // paddings) the text is 600dp wide with 134dp on each side.
        labelInfoText.setAlignSelf(YogaAlign.CENTER);

        var labelImportantHint = new TextLayout( this);
        infoArea.appendChild( labelImportantHint);
        labelImportantHint.applyStyles("label.red");
        labelImportantHint.setText2( Strings.get("security_key_important_hint"));
        labelImportantHint.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));

        var buttonsArea = new YLayout( this);
        contentArea.appendChild( buttonsArea);
        buttonsArea.setAlignSelf(YogaAlign.CENTER);
        buttonsArea.setWidthPercent(100.0F);
        // Same kind of cap for the buttons: at most 392dp, which after 16dp padding on each side
        // leaves 360dp for the buttons.
        buttonsArea.setMaxWidth(LayoutDimens.dp(392));;
        buttonsArea.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
        buttonsArea.setPadding(YogaEdge.TOP, LayoutDimens.dp(20));
        buttonsArea.setFlexDirection(YogaFlexDirection.COLUMN);

        var buttonToKey = new GreenButton( this);
        var buttonToKeyLayout = new YLayout(buttonToKey);
        buttonsArea.appendChild( buttonToKeyLayout);
        buttonToKeyLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        buttonToKeyLayout.setDisplay(YogaDisplay.FLEX);
        buttonToKey.setCaption( Strings.get("ks_to_key"), false);
        buttonToKey.setOnClickListener(view -> {
            var launchIntent = new Intent( this, SettingsSecurityKeyActivity.class);
            // REORDER_TO_FRONT brings an existing settings-screen instance in this task to the
            // front instead of stacking a second one.
            launchIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity( launchIntent);
        });

        // the send-email button is set up but not added to the buttons area
        var buttonSendEmail = new GreenButton( this);
        var buttonSendEmailLayout = new YLayout(buttonSendEmail);
        buttonSendEmailLayout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        buttonSendEmailLayout.setDisplay(YogaDisplay.FLEX);
        buttonSendEmail.setCaption( Strings.get("ks_send_email"), false);
        buttonSendEmail.setOnClickListener((view) -> {
            // The progress dialog stays up until the chain ends; both the result handler and the
            // error handler dismiss it. The chain subscribes on the io scheduler and drops account
            // emissions that are not ready yet, so it waits for the first ready account.
            final ProgressDialog progDia = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));

            ((AccountSource)ServiceLocator.getInstance().get(AccountSource.class)).getSubject()
                .subscribeOn(Schedulers.io())
                .filter(o -> ((Account)o).isReady)
                .map(account -> {
                    // An unverified account ends the chain with an error whose message is the
                    // title and body joined by a newline; the error handler shows that message as
                    // is.
                    if (!(((Account)account).isVerified)) {
                        throw new Exception(Strings.get("ks_send_email_account_not_verified_title") + "\n" + Strings.get("ks_send_email_account_not_verified"));
                    }
                    Log.d( TAG, "account is verified");
                    return (Account)account;
                })
                .flatMap(account -> (((ReachabilityService)ServiceLocator.getInstance().get(ReachabilityService.class)).observeStatus())
                        .take(1L)
                        .map(status -> {
                            Log.d(TAG, "got status: " + (((ReachabilityService.ReachabilityStatus)status).isConnected()));
                            // Only the first connectivity status is read; when offline the chain
                            // fails with the no-internet text.
                            if (!(((ReachabilityService.ReachabilityStatus)status).isConnected())) {
                                throw new RuntimeException(Strings.get("ks_no_internet"));
                            }
                            return (Account)account;
                        }))
                .take(1L)
                .flatMap(account -> {
                    // The outer take(1) lets only one verified, connected account reach this step,
                    // so the key is sent once per click; the keystore's secureKey is the value
                    // sent.
                    KeystoreService ks = ((KeystoreService)ServiceLocator.getInstance().get(KeystoreService.class));
                    return (((AccountSource)ServiceLocator.getInstance().get(AccountSource.class)).sendSecurityKey(ks.secureKey));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // Runs on the main thread because of observeOn, which building and showing
                    // dialogs needs; SUCCESS shows the fixed key-sent text, and any other status
                    // shows action.message.
                    ActionContext action = (ActionContext)o;

                    ProgressDialogHelper.dismiss( progDia);

                    AlertDialog.Builder builder = new AlertDialog.Builder( view.getContext())
                        .setMessage(action.status == ActionContext.ResultStatus.SUCCESS
                            ? Strings.get("ks_key_sent_title") + "\n" + Strings.get("ks_key_sent")
                            : action.message)
                        .setPositiveButton(R.string.dialog_ok, (di, i) -> di.dismiss());

                    builder.show();
                }, o -> {
                    // Receives every failure in the chain, including the two thrown above and any
                    // error from sendSecurityKey, and shows its message.
                    Throwable t = (Throwable)o;

                    ProgressDialogHelper.dismiss( progDia);

                    AlertDialog.Builder builder = new AlertDialog.Builder( view.getContext())
                            .setMessage( t.getMessage())
                            .setPositiveButton(R.string.dialog_ok, (di, i) -> di.dismiss());

                    builder.show();
                });
        });


        // The skip link is a styled caption rather than a button; tapping it finishes the
        // activity.
        CaptionLayout buttonSkipNow = new CaptionLayout( this);
        buttonSkipNow.setCaption( Strings.get("ks_skip_using_key"), false);
        buttonSkipNow.applyCaptionStyles("label.darkColored.centered");
        var layout = buttonSkipNow.getLayout();
        buttonsArea.appendChild( layout);
        layout.setAlignSelf( YogaAlign.CENTER);
        layout.setHeight( LayoutDimens.dp(40));
        layout.setMargin(YogaEdge.TOP, LayoutDimens.dp(5));
        layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        buttonSkipNow.setOnClickListener(view -> {
            finish();
        });

        //
        // layout done, complete initialization
        //
        attachLayoutListeners();
        addContentView( root.view, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // Compute the layout for the given size before applying it to the views; onLayoutChange
        // repeats this for later size changes.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }
}
