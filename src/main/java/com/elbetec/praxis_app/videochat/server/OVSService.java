/*
 * Keeps one WebSocket to the practice server for a patient's video call: it opens the socket,
 * joins a lobby channel, reports the doctor's presence and incoming calls to a lobby delegate,
 * and, once a call is accepted, joins a per-session channel that carries WebRTC session
 * descriptions and ICE candidates to and from a call delegate. Each outgoing frame is a JSON
 * envelope holding a command and a channel identifier serialised as a JSON string; action frames
 * also hold the action object serialised as a string. Calls must follow the server's order:
 * connect, receive welcome (which subscribes to the lobby), accept a call, and only then use the
 * session methods, which read the session id and token stored by doCallConnect.
 */
package com.elbetec.praxis_app.videochat.server;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import common.Strings;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Extends WebSocketAdapter so the instance can register itself as the socket's listener and
 * override only the connect, disconnect and text callbacks.
 */
public class OVSService extends WebSocketAdapter {

    private static final String TAG = "videochat.OVSService";

    private String userId, userToken;
    private String sessionToken;
    /**
     * Set only by doCallConnect, so it stays null until an accepted call, and
     * createSessionIdentifier reads it for every session-channel frame.
     */
    private Integer sessionId;

    /**
     * connect raises isConnecting, and the onConnected and onDisconnected callbacks move the state
     * to connected or clear both flags.
     */
    public boolean isConnected = false;
    public boolean isConnecting = false;

    private WebSocket socket;
    private WebSocketFactory factory;

    /**
     * Neither delegate is null-checked in onTextMessage, so each must be set before the messages
     * that reach it can arrive.
     */
    public OVSServiceDelegate delegate;
    public OVSServiceLobbyDelegate lobbyDelegate;

    public OVSService() {
        super();
        factory = new WebSocketFactory();
    }

    public void connect(String userId, String userToken) {
        isConnecting = true;
        this.userId = userId;
        this.userToken = userToken;
        try {
            String version = MyApplication.instance.getResources().getString(R.string.ovs_version);
            // The WebSocket URL is built by swapping only the https scheme for wss, then appending
            // cable and the patient id, token and app version as query parameters.
            String apiUrl = Strings.get("api_base_url").replace("https://", "wss://");
            socket = factory.createSocket(apiUrl + "cable?patient[id]=" + this.userId + "&patient[token]=" + this.userToken + "&version=" + version);
            // the full socket URL carries the patient token, so only the endpoint is logged
            Log.d(TAG, "connecting to socket: " + apiUrl + "cable");
            socket.addListener(this);
            // The library's connect() blocks until the handshake succeeds or fails; a failure
            // lands in the catch, which prints it and leaves both flags as they were.
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before connect has created a socket; the flags are cleared later by
     * onDisconnected, not here.
     */
    public void disconnect() {
        if (socket != null) {
            try {
                socket.disconnect();
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Holds only the channel name, so the lobby subscription and every lobby action share the same
     * identifier string.
     */
    private String createLobbyIdentifier() {
        JSONObject identifier = new JSONObject();
        try {
            identifier.put("channel", "OvsLobbyChannel");
        } catch(Exception e) {
        }
        return identifier.toString();
    }

    /**
     * org.json drops a key whose value is null, so before doCallConnect this identifier would
     * carry only the channel name.
     */
    private String createSessionIdentifier() {
        JSONObject identifier = new JSONObject();
        try {
            identifier.put("channel", "OvsSessionChannel");
            identifier.put("session_id", sessionId);
            identifier.put("session_token", sessionToken);
        } catch(Exception e) {
        }
        return identifier.toString();
    }

    /**
     * Action frames nest JSON as text: the data field is the action object turned into a string,
     * and identifier is likewise a string, so the server must parse both a second time.
     */
    public void doPong() {

        Log.d(TAG, "pong");

        String identifier = createLobbyIdentifier();

        JSONObject action = new JSONObject();
        try {
            action.put("action", "do_pong");
        } catch(Exception e) {
        }

        JSONObject message = new JSONObject();
        try {
            message.put("command", "message");
            message.put("identifier", identifier);
            message.put("data", action.toString());
        } catch(Exception e) {
        }

        String messageString = message.toString();
        socket.sendText(messageString);
    }

    /**
     * onTextMessage calls this when the server sends welcome, so the lobby is joined only after
     * the server is ready.
     */
    public void doEnterLobby() {
        Log.d(TAG, "entering lobby");

        String identifier = createLobbyIdentifier();

        JSONObject message = new JSONObject();
        try {
            message.put("command", "subscribe");
            message.put("identifier", identifier);
        } catch (Exception e) {
        }
        String messageString = message.toString();
        socket.sendText(messageString);
    }

    /**
     * The server answers with an accept_call frame, which onTextMessage turns into doCallConnect
     * or delegate.doCallBreak.
     */
    public void doAcceptCall() {
        Log.d(TAG, "accepting incoming call");
        String identifier = createLobbyIdentifier();

        JSONObject action = new JSONObject();
        try {
            action.put("action", "do_accept_call");
            action.put("accept", true);
        } catch(Exception e) {
        }

        JSONObject message = new JSONObject();
        try {
            message.put("command", "message");
            message.put("identifier", identifier);
            message.put("data", action.toString());
        } catch(Exception e) {
        }

        String messageString = message.toString();
        socket.sendText(messageString);
    }

    /**
     * Declining reuses the do_accept_call action with accept false rather than a separate action
     * name.
     */
    public void doDeclineCall() {
        Log.d(TAG, "declining incoming call");
        String identifier = createLobbyIdentifier();

        JSONObject action = new JSONObject();
        try {
            action.put("action", "do_accept_call");
            action.put("accept", false);
        } catch(Exception e) {
        }

        JSONObject message = new JSONObject();
        try {
            message.put("command", "message");
            message.put("identifier", identifier);
            message.put("data", action.toString());
        } catch(Exception e) {
        }

        String messageString = message.toString();
        socket.sendText(messageString);
    }

    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        Log.d(TAG, "confirmed");
        isConnected = true;
        isConnecting = false;
    }

    public void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        Log.d(TAG, "disconnected");
        isConnected = false;
        isConnecting = false;
    }

    /**
     * Checks run in order: top-level type (welcome, ping), top-level action (update_client), then
     * message.action; each matched case returns, and anything unmatched reaches the
     * unknown-message log.
     */
    public void onTextMessage(WebSocket webSocket, String text) throws Exception {
        Log.d(TAG, "got message: " + text);

        JSONObject obj = new JSONObject(text);

        if(obj.has("type")) {
            String type = obj.getString("type");

            if (type.equals("welcome")) {
                doEnterLobby();
                return;
            }
            // This branch does not return, so the frame continues through the later checks and,
            // with no action or message key, is logged as unknown; a message value that is not a
            // JSON object makes getJSONObject throw out of this method.
            if (type.equals("ping")) {
                lobbyDelegate.onPing();
            }
        }
        if(obj.has("action")) {
            String action = obj.getString("action");

            if(action.equals("update_client")) {
                lobbyDelegate.onUpdateRequired();
                return;
            }
        }
        if(obj.has("message")) {
            JSONObject msg = obj.getJSONObject("message");
            if(msg.has("action")) {
                String action = msg.getString("action");

                // status reports the current presence: user_connected true gives onDoctorOnline,
                // false gives onDoctorOffline, and a payload without that key reports nothing.
                if (action.equals("status")) {
                    JSONObject payload = msg.getJSONObject("payload");
                    if (payload.has("user_connected")) {
                        Boolean userConnected = payload.getBoolean("user_connected");
                        if(userConnected == true) {
                            lobbyDelegate.onDoctorOnline();
                        }
                        else {
                            lobbyDelegate.onDoctorOffline();
                        }
                    }
                    return;
                }
                if (action.equals("user_connect")) {
                    lobbyDelegate.onDoctorOnline();
                    return;
                }
                if (action.equals("user_disconnect")) {
                    lobbyDelegate.onDoctorOffline();
                    return;
                }
                // This event goes to the call delegate, not the lobby delegate, because it ends an
                // active session.
                if (action.equals("recipient_disconnected")) {
                    delegate.onDoctorEndedCall();
                    return;
                }
                // getJSONObject throws if payload is absent, so a call frame without one never
                // reaches onDoctorCall.
                if (action.equals("call")) {
                    JSONObject payload = msg.getJSONObject("payload");
                    lobbyDelegate.onDoctorCall();
                    return;
                }
                if (action.equals("ping")) {
                    return;
                }
                // Example: payload {"success":true,"session_id":42,"session_token":"t"} calls
                // doCallConnect(42, "t"), which subscribes to OvsSessionChannel with those values;
                // success false calls doCallBreak, and a payload without success does nothing.
                if (action.equals("accept_call")) {
                    JSONObject payload = msg.getJSONObject("payload");
                    if(payload.has("success")) {
                        if (payload.getBoolean("success") == true) {
                            Integer sessionId = payload.getInt("session_id");
                            String sessionToken = payload.getString("session_token");
                            doCallConnect(sessionId, sessionToken);
                        }
                        else {
                            delegate.doCallBreak();
                        }
                    }
                    return;
                }
                if (action.equals("session_description")) {
                    JSONObject payload = msg.getJSONObject("payload");
                    JSONObject descr = payload.getJSONObject("session_description");

                    // fromCanonicalForm turns the lowercase type string, such as offer or answer,
                    // back into the enum, the inverse of the canonicalForm used in
                    // sendSessionDescription.
                    SessionDescription sessionDescription = new SessionDescription(org.webrtc.SessionDescription.Type.fromCanonicalForm(descr.getString("type")), descr.getString("sdp"));
                    delegate.onGotSessionDescription(sessionDescription);
                    return;
                }
                if (action.equals("candidate")) {
                    JSONObject payload = msg.getJSONObject("payload");
                    JSONObject candi = payload.getJSONObject("candidate");

                    // The constructor takes sdpMid, line index and SDP text in that order; the
                    // text arrives under the key candidate, the same key sendCandidate writes.
                    IceCandidate iceCandidate = new IceCandidate(candi.getString("sdpMid"), candi.getInt("sdpMLineIndex"), candi.getString("candidate"));
                    delegate.onGotCandidate(iceCandidate);

                    return;
                }
            }
        }
        Log.d(TAG, "got unknown message: " + text);
    }

    /**
     * Both fields are stored before the identifier is built because createSessionIdentifier reads
     * the fields, not these parameters.
     */
    public void doCallConnect(Integer sessionId, String sessionToken) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;

        String identifier = createSessionIdentifier();

        JSONObject message = new JSONObject();
        try {
            message.put("command", "subscribe");
            message.put("identifier", identifier);
        } catch (Exception e) {
        }
        String messageString = message.toString();
        socket.sendText(messageString);
    }

    /**
     * Sent on the session channel, so it needs the id and token from doCallConnect to name the
     * right session.
     */
    public void doCloseSession() {
        String identifier = createSessionIdentifier();

        JSONObject action = new JSONObject();
        try {
            action.put("action", "do_close_session");
        } catch (Exception e) {
        }

        JSONObject message = new JSONObject();
        try {
            message.put("command", "message");
            message.put("identifier", identifier);
            message.put("data", action.toString());
        } catch (Exception e) {
        }

        String messageString = message.toString();
        Log.d(TAG, "send doCloseSession: " + messageString);

        socket.sendText(messageString);
    }

    public void sendCandidate(IceCandidate candidate) {
        String identifier = createSessionIdentifier();

        JSONObject action = new JSONObject();
        try {
            action.put("action", "do_send_candidate");
            JSONObject candi = new JSONObject();
            // These three keys are the ones onTextMessage reads back in its candidate branch,
            // keeping both directions in one format.
            candi.put("sdpMLineIndex", candidate.sdpMLineIndex);
            candi.put("candidate", candidate.sdp);
            candi.put("sdpMid", candidate.sdpMid);
            action.put("candidate", candi);
        } catch(Exception e) {
        }

        JSONObject message = new JSONObject();
        try {
            message.put("command", "message");
            message.put("identifier", identifier);
            message.put("data", action.toString());
        } catch(Exception e) {
        }

        String messageString = message.toString();
        Log.d(TAG, "send candidate: " + messageString);

        socket.sendText(messageString);
    }

    public void sendSessionDescription(SessionDescription sessionDescription) {
        String identifier = createSessionIdentifier();

        JSONObject action = new JSONObject();
        try {
            action.put("action", "do_send_session_description");
            JSONObject descr = new JSONObject();
            // canonicalForm gives the lowercase type name that the receiving branch parses with
            // fromCanonicalForm.
            descr.put("type", sessionDescription.type.canonicalForm());
            descr.put("sdp", sessionDescription.description);
            action.put("session_description", descr);
        } catch(Exception e) {
        }

        JSONObject message = new JSONObject();
        try {
            message.put("command", "message");
            message.put("identifier", identifier);
            message.put("data", action.toString());
        } catch(Exception e) {
        }

        String messageString = message.toString();
        Log.d(TAG, "send descr: " + messageString);

        socket.sendText(messageString);
    }
}
