/*
 * Adds one entry to the information section of a settings list that is never hidden. A click looks
 * up the string under settings_agb_url and hands it as a URI to whatever app handles ACTION_VIEW.
 * Long clicks do nothing.
 */
package com.elbetec.praxis_app.settings.activities;

import common.Strings;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAgbActivity implements ServiceListItem {
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> listInfos = new ArrayList<>();

        ListInfo agbListInfo = new ListInfo();
        agbListInfo.icon = "\ue2c8";
        agbListInfo.name = "data_privacy";
        agbListInfo.group = "section_information";
        agbListInfo.classname = getClass().getName();
        listInfos.add(agbListInfo);

        return listInfos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fg, ListInfo i) {
        // The URL is read at click time, not when the list is built, so a changed string value
        // takes effect on the next tap.
        Uri uri = Uri.parse(Strings.get("settings_agb_url"));
        fg.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onItemLongClick(Fragment fg, ListInfo i) {

    }
}
