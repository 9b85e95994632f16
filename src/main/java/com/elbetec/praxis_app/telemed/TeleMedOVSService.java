package com.elbetec.praxis_app.telemed;

import android.Manifest;

import com.elbetec.praxis_app.utils.LocalStorage;

/**
 * The video consultation (OVS): the permissions its QR code scan needs, and the local log of the
 * consultations.
 */
public class TeleMedOVSService {
    public static final String[] QRCODE_PERMISSIONS = {Manifest.permission.CAMERA};

    private static final String OVS_LOGBOOK_FILE = "ovs_logbook.xml";

    /** Deletes the log of consultations kept on the device. */
    public static void cleanOVSLogbook() {
        LocalStorage.delete(OVS_LOGBOOK_FILE);
    }
}
