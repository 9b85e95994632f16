package com.elbetec.praxis_app.core.events;

/**
 * An app-wide message, posted through the AppMessageService: a message of a type, with an
 * optional description and code.
 */
public class AppMessageEvent {

    public String message;
    public String type;
    public String description;
    public String code;

    public AppMessageEvent(String message) {
        this.message = message;
    }

    /**
     * The setters return this so they chain after the constructor. Type, description and code stay
     * null unless set.
     */
    public AppMessageEvent type(String type) {
        this.type = type;
        return this;
    }

    public AppMessageEvent desc(String description) {
        this.description = description;
        return this;
    }

    public AppMessageEvent code(String code) {
        this.code = code;
        return this;
    }
}
