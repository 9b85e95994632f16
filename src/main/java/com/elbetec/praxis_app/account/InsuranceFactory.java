package com.elbetec.praxis_app.account;

import common.ActionContext;
import common.ServiceLocator;
import network.RequestHeaders;
import xml.XmlResponse;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.ArrayList;
import java.util.List;

/**
 * This class houses an observable stream, which serves an on-demand list of insurances,
 * obtained from a xml call to the backend. The list is cached; 60 seconds after it was
 * last loaded or requested, the insurance list will be emptied. A reload is triggered on
 * the next access whenever the list is empty.
 */
public class InsuranceFactory
{
    private static final String TAG = "ins:";

    /**
     * when set, the bkk_contract parameter is never sent with the insurance request
     */
    public static boolean patientInsurance = false;

    //
    // holds a lazily created shared instance
    private static class InstanceHolder
    {
        public static final InsuranceFactory instance = new InsuranceFactory();
    }

    //
    // clears the cached insurance list when the delayed message arrives
    @SuppressLint("HandlerLeak")
    private class ClearHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "got delayed message! clear local list: thread: " + Thread.currentThread().getName());
            // The list is set to null rather than emptied; the stream callback treats null and
            // empty alike and reloads on the next access.
            insurances = null;
        }
    }


    private Observable<List<Insurance>> insuransesStream;
    private List<Insurance> insurances = new ArrayList<>();
    private InsuranceFactory.ClearHandler clearHandler = new InsuranceFactory.ClearHandler();


    private InsuranceFactory()
    {
        Log.d("insuranceReload", "yes");
        insuransesStream = Observable.fromCallable(() -> {
            Log.d(TAG, "insurances stream requested");
            // A null or empty list counts as "not loaded", so every access after the clear
            // message, or after a failed or empty load, triggers a backend request.
            if (insurances == null || insurances.size() == 0) {
                Log.d(TAG, "fetching insurances: thread: " + Thread.currentThread().getName());
                reloadInsurances();
            }
            else {
                // A cache hit restarts the 60 s timer, so the list stays cached as long as it is
                // read at least once a minute.
                reschedule();
            }

            // An empty list is emitted when the list had been cleared and the reload then failed or
            // returned no entries.
            List<Insurance> result = insurances;
            return result != null ? result : new ArrayList<Insurance>();
        });
    }

    public static InsuranceFactory getInstance()
    {
        return InstanceHolder.instance;
    }

    private void reloadInsurances()
    {
        Context appCtx = MyApplication.getAppContext();
        RequestHeaders hdrs = new RequestHeaders().addHeader("client_id", appCtx.getResources().getString(R.string.bkk_id));
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
        Log.d(TAG, "reloadInsurances: patientInsurance: " + patientInsurance + ", ChooseRoleActivity.patientOnly: " + ChooseRoleActivity.patientOnly + ", lastKnownAccount.role: " + (accountSource.lastKnownAccount != null ? accountSource.lastKnownAccount.role : null));

        // The bkk_contract header is added only when patientInsurance is false and the user is
        // either patient-only or has the role "u0_patient". lastKnownAccount must be set whenever
        // patientOnly is false, or this line throws.
        if (!patientInsurance && (ChooseRoleActivity.patientOnly || ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.role.equals("u0_patient"))) {
            hdrs.addHeader("bkk_contract", "1");
        }

        ActionContext ctx = new ActionContext("", ActionContext.ResultStatus.WAIT).put("request", hdrs);

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
        // The request is synchronous and blocks the calling thread until the backend answers.
        ctx = networkingService.performSyncBackendRequest("GET", "insurances.xml", null, ctx);

        if (ctx.status == ActionContext.ResultStatus.SUCCESS) {
            XmlResponse response = (XmlResponse) ctx.get("xml");
            if (response != null) {
                long t1 = System.currentTimeMillis();
                int num = 0;

                List<Insurance> l = new ArrayList<Insurance>();
                for (XmlResponse insuranceXml : response.getItems()) {
                    Insurance insurance = new Insurance();
                    insurance.id        = insuranceXml.getAttribute("id");
                    insurance.isPrivate = insuranceXml.getAttribute("is-private");
                    insurance.name      = insuranceXml.getAttribute("name");

                    Log.d("insuranceXML", insurance.name + " " + insurance.id);

                    l.add(insurance);
                    num++;
                }
                long t2 = System.currentTimeMillis();
                Log.i(TAG, "parsing done in " + (t2-t1) + "ms, " + num + " insurances found");

                // An empty response keeps the previous list and does not restart the timer.
                if (!l.isEmpty()) {
                    this.insurances = l;
                    reschedule();
                }
            }
        }

    }

    private void reschedule()
    {
        Log.d(TAG, "restarting scheduler");
        // Any pending clear message (what 222) is dropped first, so only one clear is ever queued.
        // The delay is 60*1000 = 60000 ms after the most recent load or hit.
        clearHandler.removeMessages(222);
        clearHandler.sendMessageDelayed(clearHandler.obtainMessage(222), 60*1000);
    }

    /**
     * returns a stream that emits the cached list of insurances, reloading it from the
     * backend when the list is empty
     * @return stream of the insurance list
     */
    public Observable<List<Insurance>> getInsurances()
    {
        return insuransesStream.subscribeOn(Schedulers.io());
    }

}
