package com.elbetec.praxis_app.telemed;

import android.Manifest;

import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xml.XmlResponse;

/**
 * The video consultation (OVS): the permissions its QR code scan needs, and the local log of the
 * consultations.
 */
public class TeleMedOVSService {
    public static final String[] QRCODE_PERMISSIONS = {Manifest.permission.CAMERA};

    private static final String OVS_LOGBOOK_FILE = "ovs_logbook.xml";

    /** The consultations of the log, oldest first: each its date ("dd.MM.yyyy HH:mm") and its link. */
    public static List<String[]> loadOVSLogbook() {
        List<String[]> consultations = new ArrayList<>();
        try {
            // A missing file gives no consultations; a read error is caught below and also gives
            // none.
            XmlResponse log = LocalStorage.fileExists(OVS_LOGBOOK_FILE) ? XmlResponse.parse(LocalStorage.readString(OVS_LOGBOOK_FILE)) : null;
            for (XmlResponse consultation : log == null ? new ArrayList<XmlResponse>() : log.getChildren("consultation")) {
                consultations.add(new String[]{consultation.getAttribute("date"), consultation.text});
            }
        } catch (IOException e) {
            // an unreadable log counts as empty
        }
        return consultations;
    }

    /** Adds a consultation, opened now by its link, to the log. */
    public static void addToOVSLogbook(String link) throws IOException {
        // The whole log is rewritten on each add. The new entry goes last, which keeps the log
        // oldest first.
        StringBuilder log = new StringBuilder("<consultations>");
        List<String[]> consultations = loadOVSLogbook();
        consultations.add(new String[]{DateHelper.format(new Date(), "dd.MM.yyyy HH:mm"), link});
        for (String[] consultation : consultations) {
            // Only the link is escaped. The date holds just digits, dots, a space and a colon,
            // which need no escaping in an attribute.
            log.append("<consultation date=\"").append(consultation[0]).append("\">").append(escape(consultation[1])).append("</consultation>");
        }
        LocalStorage.saveString(OVS_LOGBOOK_FILE, log.append("</consultations>").toString());
    }

    private static String escape(String text) {
        // "&" is replaced first, so the "&" of "&lt;" and "&gt;" is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Deletes the log of consultations kept on the device. */
    public static void cleanOVSLogbook() {
        LocalStorage.delete(OVS_LOGBOOK_FILE);
    }
}
