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
    private final Map<String, Object> data = new HashMap<>();

    public ActionContext(String message) {
        this(message, ResultStatus.WAIT);
    }

    public ActionContext(String message, ResultStatus status) {
        this.message = message;
        this.status = status;
    }

    public ActionContext put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public ActionContext withData(Map<String, ?> values) {
        data.putAll(values);
        return this;
    }
}
