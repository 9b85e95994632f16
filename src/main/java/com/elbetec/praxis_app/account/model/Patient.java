package com.elbetec.praxis_app.account.model;

import java.util.ArrayList;
import java.util.List;

/** A person the account cares for: a kid, or the account holder as default patient. */
public class Patient {
    public String ID = "";
    public String firstName = "";
    public String lastName = "";
    public String birthDay = "";
    public String gender = "";
    public String relationship = "";
    public String insuranceId = "";
    public String insuranceNumber = "";
    public String dueDate = "";
    public String properties;
    public boolean hasOtv;
    public boolean verified;
    public List<ContractStatement> contracts = new ArrayList<>();

    public String getFullName() {
        return (firstName + " " + lastName).trim();
    }
}
