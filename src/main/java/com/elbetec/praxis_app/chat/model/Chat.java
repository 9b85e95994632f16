package com.elbetec.praxis_app.chat.model;

import java.util.Date;

/**
 * One chat message as stored in the chat table. A row with id 0 is not yet uploaded.
 */
public class Chat {
    public Long uid;
    // id on the server, 0 while queued for upload
    public long id;
    public String text = "";
    /**
     * Defaults to the moment the object is created.
     */
    public Date date = new Date();
    /**
     * isRead, isDoctor and isDelivered are int flags, 0 for no, stored as they are.
     */
    public int isRead;
    public int isDoctor;
    public int isDelivered;
    public String doctorID = "";
    // path of the file, relative to the app's files folder or on the server
    public String attachment = "";
    public String attachment_name = "";
    public boolean isEncrypted;
    public Long keyBundleId;
    // JSON {"color","title"}, or ""
    public String mark = "";
}
