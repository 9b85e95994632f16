package com.elbetec.praxis_app.messages.model;

/**
 * A file attached to a message: its name and its url (absolute, or relative to the API base url).
 */
public class Attachment {
    private final String name;
    private final String url;

    public Attachment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
