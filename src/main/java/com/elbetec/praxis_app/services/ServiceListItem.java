package com.elbetec.praxis_app.services;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.List;

/**
 * An entry provider of the services and settings lists: the rows it shows (ListInfo.classname
 * names the provider, which is made anew for each click) and what a click on them does.
 */
public interface ServiceListItem {

    /**
     * The rows this provider adds; each row's group decides the section of the services page it is
     * listed under.
     */
    List<ListInfo> getListInfos();

    /**
     * Whether the entries are shown for the current account.
     */
    boolean isAllowed();

    /**
     * The services page calls this only for entries with isClickable set, and onItemLongClick only
     * for isLongClickable ones.
     */
    void onItemClick(Fragment fragment, ListInfo info);

    void onItemLongClick(Fragment fragment, ListInfo info);
}
