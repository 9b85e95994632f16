package common;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of an action: a status, a message and any values the action put into it.
 */
public class ActionContext {

    public enum ResultStatus {
        WAIT, SUCCESS, ERROR
    }

    public ResultStatus status;
    public String message;
    /** What the action returns beside its values, for callers that read it. */
    public Object data;
    private final Map<String, Object> values = new HashMap<>();

    public ActionContext(String message) {
        // A context made with only a message is still waiting: its status is WAIT.
        this(message, ResultStatus.WAIT);
    }

    public ActionContext(String message, ResultStatus status) {
        this.message = message;
        this.status = status;
    }

    public ActionContext put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // A missing key gives null; a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A key that is already there is overwritten by the new value.
     */
    public ActionContext withData(Map<String, ?> values) {
        this.values.putAll(values);
        return this;
    }
}
