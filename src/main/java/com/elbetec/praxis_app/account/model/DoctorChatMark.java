package com.elbetec.praxis_app.account.model;

/** A mark the practice can put on a chat: its colour and its title. */
public class DoctorChatMark {
    public String color;
    public String title;

    /**
     * The colour is kept as the text given and is not parsed here.
     */
    public DoctorChatMark(String color, String title) {
        this.color = color;
        this.title = title;
    }
}
