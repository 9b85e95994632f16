/*
 * Drives the video-chat line against the test backend's cable. It connects and checks the lobby
 * subscription, then feeds frames it cannot read or act on. It accepts and declines calls, then
 * runs a session until the other side leaves. Two dynamic proxies share one recording handler, so
 * the full order of delegate callbacks and the full list of frames the cable received can each be
 * compared in one assertion at the end.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import com.elbetec.praxis_app.videochat.server.OVSService;
import com.elbetec.praxis_app.videochat.server.OVSServiceDelegate;
import com.elbetec.praxis_app.videochat.server.OVSServiceLobbyDelegate;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;
import backend.Cable;

@RunWith(RobolectricTestRunner.class)
public class OVSServiceTest {

    @Test
    public void theLineSubscribesAfterTheWelcomeSkipsWhatItCannotReadAndRunsTheCallItAccepted() throws Exception {
        Backend backend = Host.start();
        // A thread-safe list, because callbacks may be added from the service's own threads while
        // waitFor keeps reading it.
        List<String> reported = new CopyOnWriteArrayList<>();
        // One handler serves both delegate interfaces. Each call is logged as its method name;
        // when the first argument is an IceCandidate, its sdpMid, sdpMLineIndex and sdp are
        // appended with spaces, and other arguments leave only a trailing space. Returning null
        // fits void methods, but a delegate method with a primitive return type would throw
        // through the proxy.
        InvocationHandler record = (proxy, method, args) -> {
            reported.add(method.getName() + (args == null ? "" : " " + (args[0] instanceof IceCandidate
                    ? ((IceCandidate) args[0]).sdpMid + " " + ((IceCandidate) args[0]).sdpMLineIndex + " " + ((IceCandidate) args[0]).sdp : "")));
            return null;
        };
        OVSService ovs = new OVSService();
        ovs.lobbyDelegate = (OVSServiceLobbyDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OVSServiceLobbyDelegate.class}, record);
        ovs.delegate = (OVSServiceDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OVSServiceDelegate.class}, record);
        // Connecting subscribes to the lobby first; the backend then reports the doctor offline,
        // which is the first callback awaited.
        ovs.connect("4711", "a7c3e9f1b2d4");
        Ui.waitFor(() -> reported.contains("onDoctorOffline"));
        Cable cable = backend.cable();
        // By now exactly one frame has gone out: the lobby subscription.
        assertEquals(Arrays.asList("subscribe OvsLobbyChannel"), cable.received());

        // frames it cannot read are skipped, and the line goes on
        cable.sendRaw("kein JSON");
        // A wrapped call action without further data is dropped as well: the final list has no
        // onDoctorCall before onUpdateRequired.
        cable.sendRaw("{\"message\":{\"action\":\"call\"}}");
        cable.sendRaw("{\"action\":\"update_client\"}");
        Ui.waitFor(() -> reported.contains("onUpdateRequired"));

        // accepting without a call breaks off; a call accepted opens its session
        ovs.doAcceptCall();
        // Accepting with no pending call still sends "do_accept_call true", the second received
        // frame, and reports doCallBreak.
        Ui.waitFor(() -> reported.contains("doCallBreak"));
        cable.call();
        Ui.waitFor(() -> reported.contains("onDoctorCall"));
        // Declining sends "do_accept_call false". The next call must reach onDoctorCall again,
        // which shows as its last index lying past its first.
        ovs.doDeclineCall();
        Ui.waitFor(() -> cable.received().contains("do_accept_call false"));
        cable.call();
        Ui.waitFor(() -> reported.lastIndexOf("onDoctorCall") > reported.indexOf("onDoctorCall"));
        ovs.doAcceptCall();
        // Only an accepted call subscribes the session channel.
        Ui.waitFor(() -> cable.received().contains("subscribe OvsSessionChannel"));
        // The candidate JSON becomes an IceCandidate whose mid "0", line index 0 and sdp make up
        // the recorded entry.
        cable.sendToSession("candidate", JsonParser.parseString("{\"candidate\":{\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 2122260223 a1b2c3.local 50000 typ host\"}}").getAsJsonObject());
        cable.sendToSession("recipient_disconnected", JsonParser.parseString("{}").getAsJsonObject());
        Ui.waitFor(() -> reported.contains("onDoctorEndedCall"));
        ovs.doCloseSession();
        ovs.disconnect();
        Ui.waitFor(() -> cable.received().contains("close"));

        // Both lists are compared whole, so any extra, missing or reordered callback or frame
        // fails; closing the session and disconnecting add "do_close_session" and "close".
        assertEquals(Arrays.asList("onDoctorOffline", "onUpdateRequired", "doCallBreak", "onDoctorCall", "onDoctorCall",
                "onGotCandidate 0 0 candidate:1 1 udp 2122260223 a1b2c3.local 50000 typ host", "onDoctorEndedCall"), reported);
        assertEquals(Arrays.asList("subscribe OvsLobbyChannel", "do_accept_call true", "do_accept_call false", "do_accept_call true",
                "subscribe OvsSessionChannel", "do_close_session", "close"), cable.received());
    }
}
