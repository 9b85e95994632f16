package com.elbetec.praxis_app.messages.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;

import xml.XmlResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * A practice notification as stored in the message table. Title, content and attachments are
 * kept encrypted with the local chat key when one exists.
 */
public class Message {
    public Long uid;
    // id of the notification on the server
    public Long message_id = 0L;
    public String patient_id;
    public String name = "";
    public String doctor_id = "";
    public String content = "";
    public String type = "";
    public boolean isRead;
    public boolean isConfirmable;
    public boolean isConfirmed;
    public boolean isDeleted;
    // the answers to choose from, separated by "|", or a JSON action
    public String confirmText = "";
    // the serialised <attachments> element
    public String rawAttachments = "";
    public Date date = new Date();
    public String patientName = "";
    // "dd.MM.yyyy HH:mm", Berlin time
    public String appointment_date = "";
    public Long appointment_id = 0L;

    public Long getUid() {
        return uid;
    }

    public List<Attachment> getAttachments() {
        List<Attachment> result = new ArrayList<>();
        String raw = rawAttachments;
        // Null or empty gives an empty list without touching the key store.
        if (raw == null || raw.isEmpty()) return result;
        try {
            SecretKey k = ChatAndroidKeystore.getKey();
            // Without a key the stored text is read as it is; if decryption throws, it is read
            // unchanged as plain XML.
            if (k != null) raw = ChatAndroidKeystore.decrypt(raw, k);
        } catch (Exception e) {
            // stored unencrypted, read it as it is
        }
        XmlResponse xml = XmlResponse.parse(raw);
        // Text that does not parse as XML gives an empty list.
        if (xml != null) {
            for (XmlResponse a : xml.getChildren("attachment")) {
                result.add(new Attachment(a.getText("name"), a.getText("url")));
            }
        }
        return result;
    }

    public List<String> getPossibleAnswers() {
        List<String> result = new ArrayList<>();
        // split takes a regex, so the bar is escaped. Answers are trimmed and blank ones dropped:
        // "Ja| Nein||" gives ["Ja", "Nein"].
        for (String answer : confirmText.split("\\|")) {
            if (!answer.trim().isEmpty()) result.add(answer.trim());
        }
        return result;
    }

    /**
     * "no_appointment" without an appointment; "saved" while the calendar event stored for the
     * appointment still exists (or the calendar cannot be read), otherwise "not_saved".
     */
    public String getCalendarStatus(Context context) {
        // Both null and 0 mean there is no appointment.
        if (appointment_id == null || appointment_id == 0) return "no_appointment";
        // The setting of type "message_appointment", keyed by the appointment id, holds the id of
        // the calendar event stored for it.
        Setting setting = DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder()
                .where(SettingDao.Properties.Type.eq("message_appointment"), SettingDao.Properties.Key.eq(appointment_id.toString()))
                .limit(1).unique();
        if (setting == null || setting.value == null || setting.value.isEmpty()) return "not_saved";
        // Without read permission the stored event cannot be checked, so the stored id alone
        // counts.
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return "saved";
        // DELETED=0 leaves out events that are marked deleted but not yet removed.
        // try-with-resources also accepts a null cursor.
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events._ID + "=? AND " + CalendarContract.Events.DELETED + "=0", new String[]{setting.value}, null)) {
            return c != null && c.moveToFirst() ? "saved" : "not_saved";
        }
    }
}
