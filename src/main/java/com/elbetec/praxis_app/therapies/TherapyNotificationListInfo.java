/*
 * A list row for one therapy notification, showing when it is due and the amount.
 */
package com.elbetec.praxis_app.therapies;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.DateHelper;

/** A notification of a therapy: its time and amount. */
public class TherapyNotificationListInfo extends ListInfo {
    public final TherapyNotification notification;

    public TherapyNotificationListInfo(TherapyNotification notification) {
        this.notification = notification;
        icon = "\ue855";
        // The date is formatted as day.month.year hours:minutes and followed by two spaces and the
        // amount text.
        name = DateHelper.format(notification.date, "dd.MM.yyyy HH:mm") + "  " + notification.amount;
    }
}
