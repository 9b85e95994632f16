/*
 * A header row whose title is a notification's date and whose subtitle is its amount.
 */
package com.elbetec.praxis_app.therapies;

import com.elbetec.praxis_app.core.lists.HeaderListinfo;

/** A notification's time and amount. */
public class TherapyMessageDetailListInfo extends HeaderListinfo {

    public TherapyMessageDetailListInfo(String date, String amount) {
        super(date, amount);
    }
}
