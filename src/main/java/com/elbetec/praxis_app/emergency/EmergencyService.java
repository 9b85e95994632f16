/*
 * Provides the emergency entry for a service menu and handles taps on it. getListInfos returns one
 * ListInfo whose icon, name key and group key depend on the app variant. onItemClick opens either
 * a configured web address or EmergencyServiceActivity, chosen by the same variant check in
 * isSpecial.
 */
package com.elbetec.praxis_app.emergency;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class EmergencyService implements ServiceListItem
{
    private boolean isSpecial()
    {
        // True for the pin and npin variants; these use other menu keys and open a URL instead of
        // the activity.
        return Strings.get("app_var").equals("pin") || Strings.get("app_var").equals("npin");
    }

    @Override
    public List<ListInfo> getListInfos()
    {
        List<ListInfo> list = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\uE88F";
        info.name = "my_service_menu_emergency_name";
        info.group = "info_services_group";

        if(isSpecial())
        {
            info.name = "service_emergency_name";
            info.group = "service_emergency";
        }
        else if (Strings.get("app_var").equals("kinat"))
        {
            info.icon = "\uE0b0";
            info.name = "service_emergency";
        }

        info.classname = this.getClass().getName();
        list.add(info);
        return list;
    }

    @Override
    public boolean isAllowed()
    {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info)
    {
        FirebaseService firebase = (FirebaseService)ServiceLocator.getInstance().get(FirebaseService.class);
        // The analytics event is logged before either target is launched.
        firebase.logEvent("Emergency services visited");

        fragment.startActivity(
                isSpecial()
                        ? new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.get("service_emergency_url")))
                        : new Intent(fragment.getActivity(), EmergencyServiceActivity.class)
        );
    }



    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }
}
