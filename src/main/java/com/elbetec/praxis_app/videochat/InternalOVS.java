/*
 * Offers the older video consultation as a service-list entry whose click only asks the fragment
 * for camera and microphone access.
 */
package com.elbetec.praxis_app.videochat;

import common.ServiceLocator;

import android.Manifest;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List entry for the older video service: a click asks for camera and microphone, and the
 * fragment's answer to REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS opens the lobby (OVSLobbyActivity).
 */
public class InternalOVS implements ServiceListItem{
	public static final int REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS = 1236;

	public InternalOVS() { }

	@Override
	public List<ListInfo> getListInfos() {
		List<ListInfo> list = new ArrayList<>();

		ListInfo service = new ListInfo();
		service.icon = "\ue04b";
		service.name = "OVS_Section_name";
		service.group = "general_services_group";
		service.classname = getClass().getName();

		list.add(service);
		return list;
	}

	@Override public boolean isAllowed() {
		Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
		// Shown for ready accounts with OVS enabled whose doctor lacks the new service, the exact
		// complement of ExternalOVS's test on hasNewOVS.
		if(acc.isReady && acc.isOVSAllowed  && acc.doctor != null && !acc.doctor.hasNewOVS) return true;
		return false;
	}

	@Override public void onItemClick(Fragment fragment, ListInfo service) {
		requestVideoChatPermissions(fragment);
	}

	@Override public void onItemLongClick(Fragment fragment, ListInfo service) {
	}

	//region Permissions
	void requestVideoChatPermissions(Fragment fragment){
		// Both permissions go in one request, and the fragment's permission callback receives the
		// answer tagged with this constant's code, 1236, so the handler must check for the same
		// value.
		fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS);
	}
	//endregion
}
