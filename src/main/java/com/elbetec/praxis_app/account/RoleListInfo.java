/*
 * Supplies role rows to a list. Each row gets a RoleCell showing the localized string for this
 * entry's name, checked when it equals the adapter's selectedRole.
 */
package com.elbetec.praxis_app.account;

import common.Strings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbetec.praxis_app.core.lists.ListInfo;

public class RoleListInfo extends ListInfo{

    @Override
    public View createView(ViewGroup parent) {
        return new RoleCell(parent.getContext());
    }

    @Override
    public void setupView(View v, ViewGroup parent, BaseAdapter adapter){
        setupView(v);

        if(v instanceof RoleCell){
            RoleCell cell = (RoleCell) v;
            cell.setText(Strings.get(this.name));

            // With any other adapter setChecked is not called, so a reused cell keeps its previous
            // icon.
            if(adapter instanceof RolesListAdapter){
                RolesListAdapter rolesListAdapter = (RolesListAdapter) adapter;
                cell.setChecked(name.equals(rolesListAdapter.selectedRole));
            }
        }
    }

}
