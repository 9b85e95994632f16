/*
 * Wraps one Message as a list row. createView makes a MessageCell, and setupView binds the message
 * and both name flags to it. Rows are long-clickable, which lets the messages fragment offer
 * deletion.
 */
package com.elbetec.praxis_app.messages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.views.MessageCell;

public class MessagesListInfo extends ListInfo {
    public Message message;
    private Boolean usePatientNames;
    private Boolean useDoctorName;

    public MessagesListInfo(Message message, Boolean usePatientNames, Boolean useDoctorName) {
        this.message = message;
        this.usePatientNames = usePatientNames;
        this.useDoctorName = useDoctorName;

        this.isLongClickable = true;
        this.type = "message";
    }

    public View createView(ViewGroup parent) {
        return new MessageCell(parent.getContext());
    }

    public void setupView(View aView, ViewGroup parent, BaseAdapter adapter) {
        // Only MessageCell views are bound; any other view is left unchanged.
        if (aView instanceof MessageCell) {
            ((MessageCell) aView).setMessage(message, usePatientNames, useDoctorName);
        }
    }
}
