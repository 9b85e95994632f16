// Stands in for the practice's side of the video consultation's line (GET /cable, ActionCable over a websocket): it greets the app, confirms its subscriptions to the lobby and session channels, tells it whether the doctor is online, answers its acceptance of a call with a session (or, with no call, a failure), and carries what the practice's doctor does (online, offline, ping, call, session description, candidate, hang-up).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** One line; Backend opens it for an account's patient id and token. */
public class Cable extends WebSocketListener {

    public static final String LOBBY = "{\"channel\":\"OvsLobbyChannel\"}";

    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile WebSocket socket;
    private volatile boolean doctorOnline, calling;
    private volatile String session; // the session channel's identifier, once the app subscribed to it
    private int sessions;

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        webSocket.send("{\"type\":\"welcome\"}");
    }

    /** A subscription is confirmed (the lobby's with the doctor's status); a call accepted while the doctor calls gets a session. */
    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        String identifier = message.get("identifier").getAsString();
        String channel = JsonParser.parseString(identifier).getAsJsonObject().get("channel").getAsString();
        if (message.get("command").getAsString().equals("subscribe")) {
            received.add("subscribe " + channel);
            JsonObject confirm = new JsonObject();
            confirm.addProperty("identifier", identifier);
            confirm.addProperty("type", "confirm_subscription");
            webSocket.send(confirm.toString());
            if (identifier.equals(LOBBY)) {
                JsonObject status = new JsonObject();
                status.addProperty("user_connected", doctorOnline);
                send(LOBBY, "status", status);
            } else {
                session = identifier;
            }
            return;
        }
        JsonObject data = JsonParser.parseString(message.get("data").getAsString()).getAsJsonObject();
        String action = data.get("action").getAsString();
        received.add(action + (data.has("accept") ? " " + data.get("accept").getAsBoolean() : ""));
        if (action.equals("do_accept_call") && data.get("accept").getAsBoolean()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", calling);
            if (calling) {
                answer.addProperty("session_id", ++sessions);
                answer.addProperty("session_token", UUID.randomUUID().toString());
            }
            calling = false;
            send(LOBBY, "accept_call", answer);
        } else if (action.equals("do_accept_call")) {
            calling = false; // declined
        } else if (action.equals("do_close_session")) {
            session = null;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        received.add("close");
        webSocket.close(1000, null);
    }

    /** What the app sent, in order: "subscribe <channel>", an action (with its accept flag), "close". */
    public List<String> received() {
        return received;
    }

    /** The doctor comes online or goes offline. */
    public void doctorOnline(boolean online) {
        doctorOnline = online;
        send(LOBBY, online ? "user_connect" : "user_disconnect", new JsonObject());
    }

    /** The server's keep-alive ping, which carries its time. */
    public void ping() {
        socket.send("{\"type\":\"ping\",\"message\":" + System.currentTimeMillis() / 1000 + "}");
    }

    /** The doctor calls the patient in the lobby. */
    public synchronized void call() {
        calling = true;
        send(LOBBY, "call", new JsonObject());
    }

    /** The doctor's side of the session: "session_description", "candidate" or "recipient_disconnected" with its payload. */
    public void sendToSession(String action, JsonObject payload) {
        send(session, action, payload);
    }

    /** A frame as it is, e.g. one the app cannot read. */
    public void sendRaw(String text) {
        socket.send(text);
    }

    private void send(String identifier, String action, JsonObject payload) {
        JsonObject message = new JsonObject(), frame = new JsonObject();
        message.addProperty("action", action);
        message.add("payload", payload);
        frame.addProperty("identifier", identifier);
        frame.add("message", message);
        socket.send(frame.toString());
    }
}
