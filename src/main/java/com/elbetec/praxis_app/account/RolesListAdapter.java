package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.core.lists.ListAdapter;

/**
 * List of RoleListInfo rows; the row whose name equals selectedRole shows the tick.
 */
public class RolesListAdapter extends ListAdapter {
    /**
     * null until a row is tapped; the next button then refuses to go on.
     */
    public String selectedRole;
}
