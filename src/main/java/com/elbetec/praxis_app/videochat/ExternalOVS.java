/*
 * Offers the newer video consultation as a service-list entry; a click fetches a one-time token
 * and opens it in an external viewer. onItemClick subscribes to getObservable. That Rx chain loads
 * the last ready account, settles which patient the call is for, checks connectivity once, posts
 * to the tans endpoint and copies the token from the XML reply. Every step passes along one
 * ActionContext. Once a step marks it ERROR, later steps forward it untouched, so the subscriber
 * reads the outcome from status and message alone.
 */
package com.elbetec.praxis_app.videochat;

import common.ActionContext;
import common.ActionContext.ResultStatus;
import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;

import xml.XmlResponse;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import network.ReachabilityService;
import network.RequestHeaders;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ExternalOVS implements ServiceListItem {
	public static final int REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS_NEW = 1237;
	private static final String TAG = "ovs: newovs:";
	private static final int MORE_PATIENTS_CODE = 222;

    // === public ===

	@Override public List<ListInfo> getListInfos(){
		List<ListInfo> list = new ArrayList<>();

		ListInfo service = new ListInfo();
		service.icon = "\ue04b";
		service.name = "OVS_Section_name";
		service.group = "general_services_group";
		service.classname = getClass().getName();

		list.add(service);
		return list;
	}

	/**
	 * Shown only for ready accounts with OVS enabled whose doctor has the new service. InternalOVS
	 * tests the same fields with hasNewOVS negated, so at most one of the two entries is offered.
	 */
	@Override public boolean isAllowed() {
		Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
		if(acc.isReady && acc.isOVSAllowed  && acc.doctor != null && acc.doctor.hasNewOVS) return true;
		return false;
	}


	@Override public void onItemClick(Fragment fragment, ListInfo service) {
		ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
		if(activity == null) return;
		// The busy state lasts until hideBusy, so repeated taps during a request are ignored.
		if(activity.isBusy()) return;
		activity.showBusy(null, Strings.get("ovs_external_getting_token"));

		Disposable disposable = getObservable(null)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(context -> {
				activity.hideBusy();
				if(context.status == ResultStatus.ERROR){
					String error = context.message;
					// Patient selection reports zero or several patients with this message, so the
					// user is sent to pick a patient rather than shown an alert.
					if (error.equals("there_is_more_patients")) {
						activity.startActivity(new Intent(activity, ExternalOVSSelectPatientActivity.class));
					} else {
						Log.d(TAG, "got error: " + error);
						activity.showAlert("error", error);
					}
				}
				else {
					String token = (String)context.get("token");
					Account account = (Account)context.get("acc");
					Patient patient = (Patient)context.get("patient");
					String user = account.getFullName();
					// For an account not in the "myself" role, the caller is named together with
					// the patient, e.g. "A B, C D", which URL encoding turns into "A+B%2C+C+D" for
					// the query string.
					if(!account.role.equals("myself")) user += ", " + patient.getFullName();
					user = URLEncoder.encode(user,"UTF-8");
					Log.d(TAG, "got result: " + user + " thread: " + Utils.currentThreadName());
					String url = "https://consult.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + user + "&agb=1";
					activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				}
			},throwable -> {
				activity.hideBusy();
			},() -> {
				Log.d(TAG, "finished");
			});

		// The subscription is kept in the application's collection rather than tied to this
		// fragment's lifecycle.
		MyApplication.instance.disposables.add(disposable);
	}

	@Override public void onItemLongClick(Fragment fragment, ListInfo service) {
	}

	/**
	 * A non-null patient skips selection; null lets the account pick one or signal that a choice
	 * is needed.
	 */
	public static Observable<ActionContext> getObservable(Patient patient){
		return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
			.map(x ->  new ActionContext("run",ResultStatus.WAIT).put("patient", patient).put("acc",x))
			.map(context -> {
				// no patient given: pick one from the account, or ask the user to choose
				Patient kid = (Patient)context.get("patient");
				if(kid != null) return context;
				Account account = (Account)context.get("acc");
				// Accounts in the "myself" role use their default patient, except in the "hap" app
				// variant, which goes through the patient list.
				if(account.role.equals("myself") && !Strings.get("app_var").equals("hap")) kid = account.getDefaultPatient();
				else {
					// Only a single patient can be chosen automatically; zero or several end the
					// chain with the error that opens the picker.
					if(account.patients.size() == 1){
						kid = account.patients.get(0);
					}
					else {
						context.status = ResultStatus.ERROR;
						context.message = "there_is_more_patients";
						return context;
					}
				}
				context.put("patient", kid);
				return context;
			})
			.flatMap(x -> {
				if(x.status == ResultStatus.ERROR) return Observable.just(x);
				// take(1) reads just the current reachability and completes.
				return ServiceLocator.getInstance().get(ReachabilityService.class)
					.observeStatus().take(1)
					.map(status -> {
						Boolean connected = status.isConnected();
						if (!connected){
							x.status = ResultStatus.ERROR;
							x.message = Strings.get("error_no_internet_connection");
						}
						return x;
					});
			})
			.flatMap(context -> {
				if(context.status == ResultStatus.ERROR) return Observable.just(context);
				Account acc = (Account)context.get("acc");
				Patient kid = (Patient)context.get("patient");
				Log.d(TAG, "doing request. got patient: "+kid.getFullName() + " " + Utils.currentThreadName());
				RequestHeaders rh = new RequestHeaders();
				// The chosen patient's ID goes out as the kid_id header, stored in the context
				// under "request" for the networking service.
				rh.addHeader("kid_id", kid.ID);
				context.put("request", rh.getHeaders());
				return ServiceLocator.getInstance().get(NetworkingService.class).
					performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/tans", "new_access_token", context);
			})
			.doOnNext(context -> {
				// Only a successful reply has XML to read; other statuses pass on without a token.
				if( context.status == ResultStatus.SUCCESS){
					XmlResponse xml = (XmlResponse)context.get("xml");
					String token = xml.getText("token");
					context.put("token",token);
				}
			});
	}

}
