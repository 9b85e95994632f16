package com.elbetec.praxis_app.account.model;

import common.Strings;

/**
 * A kind of doctor to choose from when registering: key is the doctor type sent to the server,
 * name the text shown for it.
 */
public class DoctorGroup {
    public long id;
    public String key;
    public String name;

    public DoctorGroup(String groupName, long id) {
        this.id = id;
        this.key = groupName;
        // Shows the translated string when the key has one, otherwise the key itself.
        this.name = Strings.has(groupName) ? Strings.get(groupName) : groupName;
    }
}
