/*
 * One postal address of the practice; Doctor keeps these in its addresses list.
 */
package com.elbetec.praxis_app.account.model;

public class DoctorAddress {
    public String zip;
    public String city;
    public String street;

    public DoctorAddress(String zip, String city, String street) {
        this.zip = zip;
        this.city = city;
        this.street = street;
    }
}
