/*
 * Drives the video lobby through a whole call against the backend's cable side: doctor offline,
 * doctor online, a ping answered with a pong, an incoming call accepted, a session offer, and
 * hanging up. It ends by checking the exact list and order of messages the app sent.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Arrays;

import backend.Cable;
import common.Strings;

public class LobbyTest extends LoggedInTest {

    @Test
    public void theLobbyShowsWhatThePracticeDoesAndTakesItsCall() throws Exception {
        // opened as the home page opens it once the camera and microphone are granted
        Activity lobby = Ui.show(OVSLobbyActivity.class, new Intent(tabs, OVSLobbyActivity.class));
        Ui.waitFor(() -> Ui.texts(lobby).contains(Strings.get("ovs_state_doctor_offline")));
        // The cable pushes events to the app through doctorOnline, ping, call and sendToSession;
        // received lists what the app sent back.
        Cable cable = backend.cable();
        cable.doctorOnline(true);
        Ui.waitFor(() -> Ui.texts(lobby).contains(Strings.get("ovs_state_doctor_online")));
        cable.ping();
        // Each ping from the backend must be answered with do_pong.
        Ui.waitFor(() -> cable.received().contains("do_pong"));

        cable.call();
        Ui.waitFor(() -> Ui.texts(lobby).contains(Strings.get("ovs_state_calling")));
        Ui.click(lobby, Strings.get("ovs_accept_call"));
        // Accepting the call makes the app subscribe to the session channel, which must happen
        // before the session offer is sent.
        Ui.waitFor(() -> cable.received().contains("subscribe OvsSessionChannel"));
        // An offer with a minimal SDP is enough to move the lobby into its session state.
        cable.sendToSession("session_description", JsonParser.parseString("{\"session_description\":{\"type\":\"offer\",\"sdp\":\"v=0\"}}").getAsJsonObject());
        Ui.waitFor(() -> Ui.texts(lobby).contains(Strings.get("ovs_state_session")));
        Ui.click(lobby, Strings.get("ovs_hang_up"));
        // Both the ended state and the close message are awaited, so the final list is complete.
        Ui.waitFor(() -> Ui.texts(lobby).contains(Strings.get("ovs_state_ended")) && cable.received().contains("do_close_session"));
        // The comparison covers every message and its order: any extra, missing or reordered
        // message fails.
        assertEquals(Arrays.asList("subscribe OvsLobbyChannel", "do_pong", "do_accept_call true", "subscribe OvsSessionChannel", "do_close_session"), cable.received());
    }
}
