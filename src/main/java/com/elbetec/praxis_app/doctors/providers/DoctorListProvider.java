/*
 * Loads doctor lists and single doctor records from the backend as RxJava Observables, through a
 * lazily created singleton. loadRX waits for the first reachability status. When offline, or when
 * the cached XML file for the doctor type is under an hour old, it reads that file; otherwise it
 * requests the list, saves a good response to the file and reads the file back. forceLoadRemotely
 * always takes the request path. Either way the XML text is parsed into DoctorShortInfo objects,
 * and failures, such as a missing cache file, reach subscribers as Observable errors.
 */
package com.elbetec.praxis_app.doctors.providers;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.util.Log;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.ReachabilityService;
import network.RequestHeaders;

import xml.XmlResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

public class DoctorListProvider {
  static String TAG = "doc:: list";

  private DoctorListProvider() {
    // Exists only to defeat instantiation.
  }

  public static DoctorListProvider getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * For example, "" gives doctors.xml and "abc" gives doctors_abc.xml.
   */
  private String getDoctorsFilename(String doctorType) {
    return "doctors" + (!doctorType.equals("") ? "_" + doctorType : "") + ".xml";
  }

  /**
   * Turns a finished single-doctor request into a DoctorShortInfo, or throws so the Observable
   * errors. It throws on a network error, any code above 200, a missing XML body or an error
   * reported inside the XML.
   */
  private static DoctorShortInfo parseDoctorShortInfoResponse(ActionContext context) {
    if (context.status == ActionContext.ResultStatus.ERROR) {
      throw new RuntimeException("network error");
    }

    int resultCode = (int)context.get("code");
    // Only codes of 200 and below pass, so 204 fails; a 410 also posts an account message event.
    if (resultCode > 200) {
      context.status = ActionContext.ResultStatus.ERROR;
      RuntimeException err = new RuntimeException("request failed with code " + resultCode);
      if (resultCode == 410) {
        AppMessageEvent e = new AppMessageEvent("410_error");
        e.type = "account";
        ((AppMessageService)ServiceLocator.getInstance().get(AppMessageService.class)).post(e);
        err = new RuntimeException("body_410_error");
      }

      throw err;
    }

    XmlResponse xml = (XmlResponse)context.get("xml");
    if (xml == null) {
      throw new RuntimeException("cannot parse xml");
    }

    Throwable e = XMLHelper.responseError(xml);
    if (e != null) {
      context.status = ActionContext.ResultStatus.ERROR;
      context.message = e.getMessage();
      throw XMLHelper.responseError(xml);
    }

    return DoctorShortInfo.parse(xml);
  }

  private static ObservableSource<ActionContext> requestDoctorShortInfo(String doctorId, String dummy) {
    ActionContext context = new ActionContext("get_a_doctor");
    return ((NetworkingService)ServiceLocator.getInstance().get(NetworkingService.class))
            .performBackendRequest("GET", "patient_api/v1/doctors/" + doctorId, null, context);
  }

  public Observable<DoctorShortInfo> loadDoctorShortInfo(String doctorId) {
    // The id flows through just and flatMap, so the lambda's doctorType is that id.
    return Observable.just(doctorId)
    .flatMap(doctorType -> requestDoctorShortInfo(doctorId, (String)doctorType))
    .map(_context -> parseDoctorShortInfoResponse((ActionContext)_context));
  }

  /**
   * Sends client_id on every list request and doctor_type only for a non-empty type; the headers
   * travel in the context under "request".
   */
  private static ObservableSource<ActionContext> requestDoctorList(String doctorType) {
    ActionContext context = new ActionContext("get_doctors");
    RequestHeaders headers = new RequestHeaders().addHeader("client_id", Strings.get("client_id"));
    if (!doctorType.isEmpty()) {
      headers.addHeader("doctor_type", doctorType);
    }

    context.put("request", headers);

    return ((NetworkingService)ServiceLocator.getInstance().get(NetworkingService.class))
            .performBackendRequest("GET", "patient_api/v1/doctors", null, context);
  }

  /**
   * Returns false instead of throwing, so a failed request still goes on to the local read. On
   * success it overwrites this type's cached file with the response XML.
   */
  private Boolean handleRemoteResponse(String doctorType, ActionContext _context) throws FileNotFoundException {
    if (_context.status == ActionContext.ResultStatus.ERROR) {
      return false;
    }

    int resultCode = (int)_context.get("code");
    if (resultCode > 200) {
      _context.status = ActionContext.ResultStatus.ERROR;

      if (resultCode == 410) {
        AppMessageEvent e = new AppMessageEvent("410_error");
        e.type = "account";
        ((AppMessageService)ServiceLocator.getInstance().get(AppMessageService.class)).post(e);
      }

      return false;
    }

    XmlResponse xml = (XmlResponse)_context.get("xml");

    if (xml == null) {
      _context.status = ActionContext.ResultStatus.ERROR;
      _context.message = "cannot parse server response";
      return false;
    }

    Throwable e = XMLHelper.responseError(xml);
    if (e != null) {
      _context.status = ActionContext.ResultStatus.ERROR;
      _context.message = e.getMessage();
      return false;
    }

    LocalStorage.saveString(getDoctorsFilename(doctorType), xml.toString());

    return true;
  }

  /**
   * Reads the local file whatever the outcome, so a failed request falls back to older cached
   * data, or errors if none exists.
   */
  private ObservableSource<String> onRemoteLoaded(String doctorTyoe, Boolean isSuccess) {
    Log.d(TAG, "loaded from internet: " + isSuccess);
    return loadLocal(doctorTyoe);
  }

  private Observable<String> loadRemotely(String doctorType, boolean clear) {
    return Observable.just(doctorType)
        .flatMap(_doctorType -> requestDoctorList((String)_doctorType))
        .map(_context -> handleRemoteResponse(doctorType, (ActionContext)_context))
        .flatMap(data -> onRemoteLoaded(doctorType, (Boolean)data));
  }

  public Observable<List<DoctorShortInfo>> forceLoadRemotely(String doctorType) {
    return loadRemotely(doctorType, true)
        .flatMap(data -> parseRX((String)data));
  }

  /**
   * A missing file becomes a RuntimeException, which the map turns into an Observable error.
   */
  private String readLocalDoctors(String doctorType, String x) throws IOException {
    String filename = getDoctorsFilename(doctorType);

    if (!LocalStorage.fileExists(filename)) {
      throw new RuntimeException("cannot load doctors");
    }

    return LocalStorage.readString(filename);
  }

  private Observable<String> loadLocal(String doctorType) {
    return Observable.just(doctorType)
    .map(_doctorType -> readLocalDoctors(doctorType, (String)_doctorType));
  }

  // Uses the local copy when offline or when it is younger than an hour, otherwise reloads it from the server.
  private ObservableSource<String> loadIfFresh(String doctorType, ReachabilityService.ReachabilityStatus reachabilityStatus) {
    if (!reachabilityStatus.isConnected()) {
      return loadLocal(doctorType);
    }

    // A null date, for instance when nothing is cached yet, falls through to the server request.
    Date lastMod = LocalStorage.getLastmod(getDoctorsFilename(doctorType));

    if (lastMod != null) {
      Date now = new Date();
      long diff = DateHelper.getDateDiff(lastMod, now, TimeUnit.MINUTES);

      Log.d(TAG, "got date diff: " + diff);

      // For example, a file 59 minutes old is read locally, while one 60 minutes old is reloaded
      // remotely.
      if (diff < 60) {
        return loadLocal(doctorType);
      }

      return loadRemotely(doctorType, false);
    }

    return loadRemotely(doctorType, false);
  }

  private ObservableSource<String> loadWhenStatusKnown(String doctorType) {
    // take(1) uses only the first status emitted, so later reachability changes don't start
    // further loads.
    return ((ReachabilityService)ServiceLocator.getInstance().get(ReachabilityService.class))
    .observeStatus()
    .take(1)
    .flatMap(reachabilityStatus -> loadIfFresh(doctorType, (ReachabilityService.ReachabilityStatus)reachabilityStatus));
  }

  private static List<DoctorShortInfo> parseDoctorNodes(String s, String x) {
    List<DoctorShortInfo> list = new ArrayList<>();
    // Replaces escaped and literal <br> variants with newlines before parsing, so an unclosed <br>
    // can't leave the XML ill-formed and the breaks reach the text as newline characters.
    XmlResponse doc = XmlResponse.parse(
        s
            .replace("&lt;br&gt;", "\n")
            .replace("<br>", "\n")
            .replace("<br />", "\n")
            .replace("<br/>", "\n"),
        "UTF-8"
    );

    // A null parse result gives an empty list, not an error.
    if (doc != null) {
      List<XmlResponse> nodes = doc.getChildren("doctor");
      Log.d(TAG, "got doctor nodes: " + nodes.size());

      for (XmlResponse node : nodes) {
        list.add(DoctorShortInfo.parse(node));
      }
    }

    return list;
  }

  private Observable<List<DoctorShortInfo>> parseRX(String xml) {
    return Observable.just(xml)
        .map(s -> parseDoctorNodes(xml, (String)s));
  }

  public Observable<List<DoctorShortInfo>> loadRX(String doctorType) {
    return Observable.just(doctorType)
        .flatMap(type -> loadWhenStatusKnown((String)type))
        .flatMap(xml -> parseRX((String)xml));
  }

  public void clear() {
  }

  /**
   * The instance is created when getInstance first touches this holder, and JVM class
   * initialisation makes that creation thread-safe.
   */
  private static class InstanceHolder {
    public static final DoctorListProvider instance = new DoctorListProvider();
  }
}
