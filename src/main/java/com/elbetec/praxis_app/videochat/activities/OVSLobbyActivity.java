/*
 * Shows the waiting room of a video consultation. onCreate builds a state label and accept,
 * decline and hang-up buttons, registers itself as both delegates of an OVSService, and connects
 * that service on the IO scheduler with the last known account's user id and token. The service's
 * callbacks report the call's progress, and each one goes through show(), which sets the label and
 * the buttons' display. Button actions run on the IO scheduler, and show() posts its changes with
 * runOnUiThread, so neither side has to be on the UI thread. onDestroy clears the app-wide
 * visibility flag and disconnects.
 */
package com.elbetec.praxis_app.videochat.activities;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.videochat.server.OVSService;
import com.elbetec.praxis_app.videochat.server.OVSServiceDelegate;
import com.elbetec.praxis_app.videochat.server.OVSServiceLobbyDelegate;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The waiting room of the in-app video consultation: OVSService keeps the line to the practice,
 * the screen shows the call's state (waiting, doctor online or offline, calling, in session,
 * ended), takes or declines the doctor's call and hangs up. Camera, peer connection and video are
 * the device's; the screen shows the state in their place.
 */
public class OVSLobbyActivity extends ToolbarActivity implements OVSServiceLobbyDelegate, OVSServiceDelegate {

    /**
     * One service per screen; its delegates are set in onCreate, and it is disconnected in
     * onDestroy.
     */
    private final OVSService ovs = new OVSService();
    private TextLayout stateLbl;
    private YLayout acceptLo, declineLo, hangUpLo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("OVS_Section_name"));

        YLayout content = new YLayout(this);
        content.setFlex(1);
        content.setPadding(YogaEdge.ALL, LayoutDimens.dp(16));
        root.appendChild(content);
        stateLbl = new TextLayout(this);
        stateLbl.applyStyles("label.header2.black");
        stateLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(20));
        content.appendChild(stateLbl);
        // Accepting only tells the service. The screen stays in the calling state until
        // onGotSessionDescription switches it to the session state.
        acceptLo = button(content, "ovs_accept_call", ovs::doAcceptCall);
        // After declining, the screen goes back to "doctor online" at once, without waiting for a
        // callback from the service.
        declineLo = button(content, "ovs_decline_call", () -> {
            ovs.doDeclineCall();
            show("ovs_state_doctor_online", false, false);
        });
        hangUpLo = button(content, "ovs_hang_up", () -> {
            ovs.doCloseSession();
            show("ovs_state_ended", false, false);
        });
        // Starting state before the connection: no button is shown until the doctor calls or a
        // session starts.
        show("ovs_state_waiting", false, false);

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The flag stays true for the activity's lifetime; onDestroy sets it back to false.
        MyApplication.instance.isOVSLobbyVisible = true;
        // Both delegates are set before connect is scheduled, so callbacks that come right after
        // connecting reach this screen.
        ovs.lobbyDelegate = this;
        ovs.delegate = this;
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        Schedulers.io().scheduleDirect(() -> ovs.connect(account.userId, account.token));
    }

    private YLayout button(YLayout parent, String caption, Runnable action) {
        GreenButton button = new GreenButton(this);
        button.setCaption(Strings.get(caption), false);
        // Clicks run the service call on the IO scheduler, not on the UI thread.
        button.setOnClickListener(v -> Schedulers.io().scheduleDirect(action));
        YLayout layout = button.getLayout();
        layout.setHeight(LayoutDimens.dp(46));
        layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(13));
        parent.appendChild(layout);
        return layout;
    }

    /** Shows the state's text, and the buttons for a call (accept, decline) or a session (hang up). */
    private void show(String state, boolean calling, boolean inSession) {
        runOnUiThread(() -> {
            stateLbl.setText2(Strings.get(state));
            stateLbl.dirty();
            acceptLo.setDisplay(calling ? YogaDisplay.FLEX : YogaDisplay.NONE);
            declineLo.setDisplay(calling ? YogaDisplay.FLEX : YogaDisplay.NONE);
            hangUpLo.setDisplay(inSession ? YogaDisplay.FLEX : YogaDisplay.NONE);
            // Showing or hiding buttons changes the tree's heights, so the layout is computed
            // again at the root view's current size.
            onLayoutChange(root.view.getWidth(), root.view.getHeight());
        });
    }

    @Override
    public void onPing() {
        // Each server ping is answered with a pong.
        ovs.doPong();
    }

    @Override
    public void onUpdateRequired() {
        // Opens the backend info screen with error code "410_error" on top of the lobby; the lobby
        // stays open and connected.
        startActivity(new Intent(this, BackendInfoActivity.class).putExtra("error_code", "410_error"));
    }

    @Override
    public void onDoctorOnline() {
        show("ovs_state_doctor_online", false, false);
    }

    @Override
    public void onDoctorOffline() {
        show("ovs_state_doctor_offline", false, false);
    }

    @Override
    public void onDoctorCall() {
        show("ovs_state_calling", true, false);
    }

    @Override
    public void onGotSessionDescription(SessionDescription sessionDescription) {
        // Only the shown state changes here; the description itself is not used on this screen.
        show("ovs_state_session", false, true);
    }

    @Override
    public void onGotCandidate(IceCandidate candidate) {
    }

    @Override
    public void onDoctorEndedCall() {
        show("ovs_state_ended", false, false);
    }

    @Override
    public void doCallBreak() {
        show("ovs_state_call_failed", false, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.instance.isOVSLobbyVisible = false;
        Schedulers.io().scheduleDirect(ovs::disconnect);
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both layout hooks compute the Yoga tree at the given size and apply the result to the
        // views.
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
