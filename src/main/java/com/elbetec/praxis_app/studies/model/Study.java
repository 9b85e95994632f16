/*
 * Study record that holds its forms and a status bitmask tested by hasStatus.
 */
package com.elbetec.praxis_app.studies.model;

import java.util.ArrayList;
import java.util.List;

public class Study {
    public String name = "";
    public int status = -1;
    public int id = -1;
    public long kidId = -1;
    public List<Form> formulars = new ArrayList<>();

    public static final int INTERVENTION = 0x1 << 1;
    public static final int CONTROL = 0x1 << 2;

    public boolean hasStatus(int status) {
        // True if any bit of the argument is set in status. The default -1 matches every nonzero
        // flag.
        return (status & this.status) != 0;
    }
}
