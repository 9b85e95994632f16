package com.elbetec.praxis_app.account.model;

/**
 * A stored key/value pair of a type, e.g. type "message_appointment": appointment id -> calendar
 * event id.
 */
public class Setting {
    public Long id;
    /**
     * key and value are free text whose meaning depends on type.
     */
    public String type;
    public String key;
    public String value;
}
