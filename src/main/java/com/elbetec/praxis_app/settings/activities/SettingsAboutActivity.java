/*
 * Contributes one entry to the information section of a settings list through the ServiceListItem
 * contract. isAllowed admits it unconditionally, and a click opens TextViewActivity with the key
 * "ueberdieapp" as its view_url extra. Long clicks do nothing.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAboutActivity implements ServiceListItem {
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> listInfos = new ArrayList<>();

        ListInfo listInfoAboutApp = new ListInfo();
        listInfoAboutApp.icon = "\ue88f";
        listInfoAboutApp.name = "about";
        listInfoAboutApp.group = "section_information";
        listInfoAboutApp.classname = getClass().getName();
        listInfos.add(listInfoAboutApp);

        return listInfos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fg, ListInfo i) {
        // The intent is built from the fragment's host activity because this class is only a list
        // item, not a Context.
        Intent intent = new Intent(fg.getActivity(), TextViewActivity.class);

        intent.putExtra("view_url", "ueberdieapp");
        fg.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fg, ListInfo i) {

    }
}
