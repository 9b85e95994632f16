package com.elbetec.praxis_app.account.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.ArrayList;
import java.util.List;

import common.ServiceLocator;

/** The account's doctor (practice), as the account XML describes it. */
public class Doctor {
    public String ID;
    public String userID;
    public String name;
    public String image;
    public String phone;
    public String position;
    public String url;
    public String type;
    public String kv;
    public String lv;
    public String praxis_id;
    public List<Colleague> colleagues = new ArrayList<>();
    public List<DoctorSchedule> schedule = new ArrayList<>();
    public List<DoctorAddress> addresses = new ArrayList<>();
    public List<DoctorLink> links = new ArrayList<>();
    public List<DoctorChatMark> chatMarks = new ArrayList<>();
    public boolean hasNewOVS;
    /**
     * Boxed, so it can be null when no key id is set.
     */
    public Long publicKeyId;
    public String chatDisableText;
    public String chatStatusMessage;

    /** The full URL of the doctor's picture; a path without host is taken relative to the API base URL. */
    public boolean hasPhone() {
        // A null or empty number counts as none.
        return phone != null && !phone.isEmpty();
    }

    /** Opens the dialer with the number; the user starts the call. */
    public static void call(Context context, String phone) {
        // ACTION_DIAL needs no call permission; it only fills in the dialer.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public String getImageLink() {
        // Absolute URLs are used as they are.
        if (image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        String base = ServiceLocator.getInstance().get(NetworkingService.class).getApiBaseUrl();
        return base + (image.startsWith("/") ? image.substring(1) : image);
    }
}
