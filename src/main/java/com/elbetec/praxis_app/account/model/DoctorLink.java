/*
 * A titled web link of the doctor, held in Doctor.links.
 */
package com.elbetec.praxis_app.account.model;

public class DoctorLink {
    public String title;
    public String url;

    public DoctorLink(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
