/*
 * A colleague in the doctor's practice, held in Doctor.colleagues.
 */
package com.elbetec.praxis_app.account.model;

public class Colleague {
    public String name;
    public String colId;
    public String colFilename;
    public boolean hasPraxisApp;
}
