/*
 * Adds an "in_web_view" entry to the "section_information" group of the settings list. A click on
 * it opens the address held in the string "settings_webView" in whatever app handles ACTION_VIEW
 * for it.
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

public class SettingsWebsiteActivity
        implements ServiceListItem
{
    @Override
    public List<ListInfo> getListInfos()
    {
        List<ListInfo> listInfos = new ArrayList<>();

        ListInfo listInfo = new ListInfo();
        listInfo.icon = "\uE894";
        listInfo.name = "in_web_view";
        listInfo.group = "section_information";
        listInfo.classname = this.getClass().getName();

        listInfos.add(listInfo);

        return listInfos;
    }

    @Override
    public boolean isAllowed()
    {
        // The entry is always listed.
        return true;
    }

    @Override
    public void onItemClick(Fragment fr, ListInfo listInfo)
    {
        // Uri.parse takes the localized string as it is; if no app can handle the intent,
        // startActivity throws ActivityNotFoundException.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.get("settings_webView")));
        fr.startActivity(webIntent);
    }

    @Override
    public void onItemLongClick(Fragment fr, ListInfo listInfo)
    {

    }
}
