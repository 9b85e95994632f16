package com.elbetec.praxis_app.services;

import common.Strings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.InternalOVS;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Services page: the entries of the service providers named in the text "enabled_services"
 * (class names separated by whitespace, relative to the app's package), of those providers that
 * are allowed for the account, grouped by their group in the order the groups first appear. A tap
 * on an entry, or a long tap on a long-clickable one, goes to the provider that the entry names.
 */
public class ServicesFragment extends TabFragment {

    private final ListAdapter adapter = new ListAdapter();

    public ServicesFragment() {
        tag = "services";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        // Taps on entries that are not clickable are ignored.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info.isClickable) info.getServiceListItem().onItemClick(this, info);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            // Returning false reports the long press as not handled.
            if (!info.isLongClickable) return false;
            info.getServiceListItem().onItemLongClick(this, info);
            return true;
        });
        return listView;
    }

    /**
     * The answer to InternalOVS's request: the lobby opens when camera and microphone are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission in the answer must be granted; a single refusal ends here without
        // opening the lobby.
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (requestCode == InternalOVS.REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS) {
            startActivity(new Intent(getActivity(), OVSLobbyActivity.class));
        }
    }

    /**
     * Entries can change while another screen is open (a reminder added, the account reloaded).
     */
    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Rebuilds the list from the providers.
     */
    public void update() {
        Map<String, List<ListInfo>> groups = new LinkedHashMap<>();
        String services = Strings.get("enabled_services").trim();
        if (!services.isEmpty()) {
            // Names are split on runs of whitespace, so newlines or several spaces between them
            // give no empty names. The trim keeps leading blanks from making an empty first name,
            // and the isEmpty check keeps an empty text from yielding one empty name.
            for (String classname : services.split("\\s+")) {
                // A new provider is made for each rebuild. A class that is not a ServiceListItem
                // fails this cast.
                ServiceListItem service = (ServiceListItem) Utils.newInstance(classname);
                if (!service.isAllowed()) continue;
                for (ListInfo info : service.getListInfos()) {
                    // The LinkedHashMap keeps groups in the order they are first seen, and a later
                    // entry joins an earlier group of the same name. For example, providers A
                    // (g1), B (g2) and C (g1) give g1: A, C and then g2: B.
                    groups.computeIfAbsent(info.group, group -> new ArrayList<>()).add(info);
                }
            }
        }
        // The adapter is refilled in place, so the list has to be told to redraw.
        adapter.setItems(groups);
        adapter.notifyDataSetChanged();
    }
}
