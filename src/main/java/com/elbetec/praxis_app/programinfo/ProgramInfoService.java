/*
 * Supplies a single services-list entry and, when it is tapped, logs a visit event and opens the
 * emergency service screen; a long press does nothing.
 */
package com.elbetec.praxis_app.programinfo;

import common.ServiceLocator;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.emergency.EmergencyServiceActivity;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class ProgramInfoService implements ServiceListItem {
    @Override
    public boolean isAllowed() {
        // The entry is offered in every case, with no condition checked.
        return true;
    }

    @Override
    public List<ListInfo> getListInfos() {
        // Exactly one entry is returned: the icon is a glyph code, name and group are string keys,
        // and classname records this class.
        List<ListInfo> result = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\ue88f";
        info.name = "my_service_menu_programinfo_name";
        info.group = "info_services_group";
        info.classname = this.getClass().getName();
        result.add(info);
        return result;
    }

    @Override
    public void onItemClick(Fragment parent, ListInfo info) {
        // The visit is logged before the screen is started.
        ServiceLocator.getInstance().get(FirebaseService.class).logEvent("ProgramInfoService visited");


        // The fragment's activity is the context, and the target is EmergencyServiceActivity.
        Intent intent = new Intent(parent.getActivity(), EmergencyServiceActivity.class);
        parent.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment parent, ListInfo info) {

    }
}
