/*
 * Callback receiving a message together with its new state.
 */
package com.elbetec.praxis_app.messages;

import com.elbetec.praxis_app.messages.model.Message;

public interface MessageChangeEvent {

    void onChange(Message message, String new_state);

}
