/*
 * Keeps the signed-in patient's account in memory and on disk, and runs the backend calls that
 * read or change it. At construction the saved copy is loaded: the encrypted file is tried first,
 * then the plaintext file, which is migrated when it parses. reloadRX fetches the patient XML,
 * saves it encrypted, turns it into an Account with parse, then stores the result in
 * lastKnownAccount and pushes it to the subject so subscribers see it. The other methods put
 * RequestHeaders or a multipart body into an ActionContext and send it through NetworkingService;
 * several of them reload the account when the server reports success. login stores the OAuth
 * token, then fetches, saves and publishes the account in the same way as reloadRX.
 */
package com.elbetec.praxis_app.account;

import common.ActionContext;
import common.Strings;
import common.ServiceLocator;

import storage.PreferenceStore;
import xml.XmlResponse;
import crypto.CryptoUtils;
import network.ReachabilityService;
import network.RequestHeaders;
import network.HttpResponse;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorAddress;
import com.elbetec.praxis_app.account.model.DoctorChatMark;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.account.model.DocumentLink;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.DrJane;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.SecureFileStorage;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.utils.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

public class AccountSource {

	private final static String TAG = "AccountSource";
	/**
	 * Name of the legacy plaintext account file; loadLocal only reads it as a second choice and
	 * hands it to migratePlainTextFile once it parses into a ready account.
	 */
	public final static String ACCOUNT_FILENAME = "account.xml";
	/**
	 * Name of the encrypted account file that reloadRX and login write and that loadLocal reads
	 * first; clean deletes both files.
	 */
	public final static String ENC_ACCOUNT_FILENAME = "account.enc";
	/**
	 * Encrypts and decrypts the account file; created before the synchronized block because
	 * loadLocal needs it there.
	 */
	private final SecureFileStorage secureFileStorage;

	/**
	 * Last account taken from disk, the server or a fallback; kept in step with the subject by
	 * reloadRX, login and clean. parse compares against it to detect OVS or OTV changes, and the
	 * contract upload methods and changePassword read it.
	 */
	public Account lastKnownAccount;

	/**
	 * A BehaviorSubject replays its latest value, so a late subscriber gets the current account at
	 * once instead of waiting for the next reload.
	 */
	private final BehaviorSubject<Account> subject;

	public AccountSource() {
		secureFileStorage = new SecureFileStorage(MyApplication.getAppContext());

		// The class lock makes two instances built on different threads load the local file one
		// after the other.
		synchronized (AccountSource.class) {
			Log.d(TAG, "init");
			// loadLocal returns null when neither file gives a ready account; in that case it has
			// already started a server reload whose result arrives later through the subject.
			Account account = loadLocal();
			if (account == null) {
				// RxJava 3 subjects reject null, so an empty, not ready Account stands in until a
				// real one is published.
				account = new Account();
			}
			lastKnownAccount = account;

			subject = BehaviorSubject.createDefault(lastKnownAccount);
		}
	}

	/**
	 * Disposable of the fire-and-forget reload started by reload(); it doubles as a flag for
	 * whether one is still in flight.
	 */
	private Disposable reloadInternalHandler;

	public void reload() {
		// After the pipeline completes or fails, its subscriber reports isDisposed as true, so the
		// next call here starts a fresh reload.
		if (reloadInternalHandler != null && !reloadInternalHandler.isDisposed()) {
			// a reload is already running, wait for its result
			Log.d(TAG, "reload already runs, wait for result");
			return;
		}

		// The result is ignored because reloadRX itself updates lastKnownAccount and the subject;
		// this subscriber only logs, and on error sends a separate analytics event.
		reloadInternalHandler = reloadRX().subscribe(
			str -> Log.d(TAG, "reload successfull"),
			ex -> {
				Log.e(TAG, "reload finished with error: " + ex.getMessage());
				((FirebaseService)ServiceLocator.getInstance().get(FirebaseService.class)).logEvent("error_by_reload_account", "error",ex.getMessage());
			},
			() -> Log.d(TAG, "reload finished")
		); // fire and forget - we dont need results here
	}

	public Observable<Account> getLastReadyAccount() {
		// Emits the current account right away when it is ready, otherwise waits for the first
		// ready account that is published, then completes; accounts from failed reloads are new
		// Account objects and are skipped while not ready.
		return subject.filter(acc -> acc.isReady).take(1L);
	}

	// emits the current account and every later update
	public Observable<Account> getSubject() {
		return subject;
	}

	/**
	 * Same as reloadRX(true): on failure the saved file is tried before lastKnownAccount.
	 */
	public Observable<String> reloadRX() {
		return reloadRX(true);
	}

	/**
	 * Builds the full reload. Offline state, a non-success response and most exceptions do not
	 * reach the subscriber as errors; they are replaced by a fallback account that is still
	 * published. On success the stream emits the single string "ook". Pass useInternal false to
	 * skip the saved file in the fallback, which loadLocal does so that a failed reload does not
	 * call loadLocal again and start yet another reload.
	 */
	public Observable<String> reloadRX(boolean useInternal) {
		Log.d(TAG, "reloadRX is being called");
		// The chain starts on the io scheduler so the connectivity check and the request do not
		// run on the caller's thread.
		return Observable.just("let's begin").subscribeOn(Schedulers.io())
			.flatMap(whatever -> {
			// Check connectivity status before proceeding
				ReachabilityService reachabilityService = ServiceLocator.getInstance().get(ReachabilityService.class);

				// Without take(1L) every later change of network state would emit again and start
				// another GET request.
				return reachabilityService.observeStatus()
					.take(1L) // Take only the current status
					.map(status -> {
						if (!status.isConnected()) {
							Log.e(TAG, "no internet, emitting error");
							// This exception travels down to onErrorResumeNext, so being offline
							// still serves a saved or in-memory account.
							throw new RuntimeException(Strings.get("error_no_internet_connection"));
						}
						return whatever;
					});
			})
			.flatMap(whatever -> {
			// perform GET call to server
				ActionContext actionContext = new ActionContext("get_patient_infos");

				NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
				// Token refresh after a 401 response is handled inside NetworkingService; a failed
				// request comes back as a non-SUCCESS status, not as a stream error.
				return ns.performBackendRequestWith401ErrorHandling("GET", "patient_api/v2/patients", "new_access_token", actionContext);
			})
			.flatMap(doc -> { // parse response to Account structure
				// Only a SUCCESS response is parsed; any other status skips saving and goes to the
				// fallback chain below.
				if (doc.status == ActionContext.ResultStatus.SUCCESS) {
					XmlResponse xml = (XmlResponse) doc.get("xml");
					if (xml == null) {
						throw new RuntimeException("null_patient_xml");
					}
					XMLHelper.XmlException e = XMLHelper.responseError(xml);
					if (e != null) {
						// Each server error code ends in the throw below, which sends the stream
						// to the fallback account; code 100 additionally posts account_deleted
						// first, for example a response with code 100 posts the event and then
						// serves the saved file.
						if (e.code != 500) {
							if (e.code == 100) { // hard error - its okay to delete current account
								AppMessageService eventService = (AppMessageService) ServiceLocator.getInstance()
									.get(AppMessageService.class);
								eventService.post(new AppMessageEvent("account_deleted")
									.type("account")
									.desc(e.getMessage())
									.code(e.code + ""));
							}
						}

						throw e;
					}

					// the patient id is required
					String userId = xml.getText("patient_id", "");
					// Checked before saving, so a response without a patient id never replaces the
					// encrypted file.
					if (userId.isEmpty()) {
						throw new RuntimeException("empty_patient_id");
					}

					// Saving happens before parsing and its failure is only logged, so the server
					// data is still parsed and published even when the disk write fails.
					try {
						// Save the encrypted file
						boolean savedSuccess = secureFileStorage.saveEncryptedString(ENC_ACCOUNT_FILENAME, xml.toString());
						Log.d(TAG, "saved account file: " + savedSuccess);
						if (!savedSuccess) {
							Log.e(TAG, "cannot save account file 2");
							ServiceLocator.getInstance().get(FirebaseService.class).logEvent("cannot_save_account_file", "error", "cannot save account file encryptedly in Account Source");
						} else {
							// The refresh time is written only after a successful save, in UTC
							// with the pattern yyyy-MM-dd HH:mm:ss, so it tells when the file on
							// disk was last renewed.
							Date now = new Date();
							PreferenceStore.getPreferences().edit().putString(
								"lastAccountRefresh",
								DateHelper.format(
									now,
									"yyyy-MM-dd HH:mm:ss",
									DateHelper.locale_en_US_POSIX,
									DateHelper.timezone_UTC
								)
							).apply();
						}
					} catch (Exception e1) {
						Log.e(TAG, "cannot save account file 1");
						ServiceLocator.getInstance().get(FirebaseService.class).logEvent("cannot_save_account_file", "error", e1.getMessage());
					}

					// parseRX makes an exception thrown by parse an onError signal, which the
					// error handlers below then catch.
					return this.parseRX(xml);
				}
				Log.e(TAG, "GET show_with_account failed: " + doc.message);
				// Fallback order for a failed request: saved file (only when useInternal is true),
				// then lastKnownAccount, then an empty Account that is not ready.
				if (useInternal) {
					Account localAcc = loadLocal();
					if (localAcc != null) {
						return Observable.just(localAcc);
					}
				}
				if (lastKnownAccount != null) {
					return Observable.just(lastKnownAccount);
				}
				return Observable.just(new Account());
			})
			.doOnError(err -> { Log.e(TAG, "reloadRX: " + err.getMessage());
				((FirebaseService)ServiceLocator.getInstance().get(FirebaseService.class)).logEvent("AccountSource_reloadRX", "error",err.getMessage());
				FirebaseCrashlytics.getInstance().recordException(err);
			})
			.onErrorResumeNext(e2 -> {
				if (useInternal) {
					Account account = loadLocal();
					if (account != null) {
						return Observable.just(account);
					}
				}
				if (lastKnownAccount != null) {
					return Observable.just(lastKnownAccount);
				}
				return Observable.just(new Account());
			})
			.map( acc -> {
				acc.userId.isEmpty();
				// When the push registration has not reached the server, a token request is
				// started and passed to updatePushToken later; the account passes through without
				// waiting for it.
				GcmManager gcmManager = GcmManager.getInstance();
				if (!gcmManager.isRegistrationSentToServer()) {
					FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(task -> {
							if (task.isSuccessful()) {
								// Get new FCM registration token
								String token = task.getResult();
								MyApplication.instance.updatePushToken(token);
							}
						});
				}
				return acc;
			})
			// update internal account
			.map( account -> {
				// Runs for fallback accounts too, so a failed reload still republishes the
				// previous or an empty account and posts account_reloaded.
				lastKnownAccount = account;
				subject.onNext(account);

				// notify about that the account is refreshed
				AppMessageService eventService = (AppMessageService) ServiceLocator.getInstance()
					.get(AppMessageService.class);
				eventService.post(new AppMessageEvent("account_reloaded").type("account"));

				// The value only marks completion; changeDoctor copies it into its ActionContext
				// message.
				return "ook";
			}).doOnError(err -> {
				// Only errors thrown after onErrorResumeNext arrive here, for example from the
				// push-token step or the publishing step, and they do reach the subscriber.
				Log.e(TAG,"error in reloadRX: " + err.getMessage());
				((FirebaseService)ServiceLocator.getInstance().get(FirebaseService.class)).logEvent("AccountSource_reloadRX", "error",err.getMessage());
			});
	}

	/**
	 * Returns a ready Account from disk or null. parse runs here as well, so loading can post
	 * account_deleted or feature-change events. Only accounts with isReady set are returned; a
	 * saved response that parse turns into a not ready account is treated like a missing file.
	 */
	private Account loadLocal() {
		// First try to load the encrypted file
		if (LocalStorage.fileExists(ENC_ACCOUNT_FILENAME)) {
			String encryptedData = secureFileStorage.readEncryptedString(ENC_ACCOUNT_FILENAME);
			// A null result from decryption is logged and the method goes on to the plaintext file
			// instead of giving up.
			if(encryptedData==null) {
				ServiceLocator.getInstance().get(FirebaseService.class).logEvent("cannot_load_local_account_enc", "error","null data");
			}
			else {
				try {

					XmlResponse xml = XmlResponse.parse(encryptedData);

					if (xml != null) {
						Account parsedAccount = parse(xml);
						// parse returns a not ready account when the saved response carries error
						// code 100, and that account is not used.
						if (parsedAccount.isReady) {
							return parsedAccount;
						}
					}
				} catch (Exception e) {
					ServiceLocator.getInstance().get(FirebaseService.class).logEvent("cannot_load_local_account_enc", "error", e.getMessage());
				}
			}
		}

		// If encrypted file doesn't exist or failed to load, try the plaintext file and migrate it
		if (LocalStorage.fileExists(ACCOUNT_FILENAME)) {
			try {
				String xmlContent =  LocalStorage.readString(ACCOUNT_FILENAME);
				XmlResponse xml = XmlResponse.parse(xmlContent);
				if (xml != null) {
					Account parsedAccount = parse(xml);
					if (parsedAccount.isReady) {
						// Migrate to encrypted storage
						secureFileStorage.migratePlainTextFile(ACCOUNT_FILENAME);
						return parsedAccount;
					}
				}
			} catch (Exception e) {
				// Handle exception
				ServiceLocator.getInstance().get(FirebaseService.class).logEvent("cannot_load_local_account", "error", e.getMessage());
			}
		}

		// If neither exists or both fail to parse, reload from server
		reloadRX(false).subscribe();
		// The constructor replaces this null with an empty Account.
		return null;
	}


	/**
	 * Turns a patient XML response into a new Account. Error code 100 yields an empty, not ready
	 * account; other error codes are thrown. Otherwise user fields, role, kids, contracts,
	 * properties and the doctor are filled, isReady is set, token and mobile id are taken from the
	 * stored credentials, and OVS or OTV changes against lastKnownAccount are posted. All
	 * throwables leave through sneakyThrow, which lets checked ones such as the one from new URL
	 * pass out of a method that declares none.
	 */
	private Account parse(XmlResponse xml) {
		try {
			Account account = new Account();
			// Unlike in reloadRX, code 100 returns instead of throwing, so loadLocal receives a
			// not ready account and moves on rather than failing.
			XMLHelper.XmlException xmlExp = XMLHelper.responseError(xml);
			if (xmlExp != null) {
				if (xmlExp.code != 500) {
					if (xmlExp.code == 100) { // hard error - its okay to delete current account
						AppMessageService eventService = (AppMessageService) ServiceLocator.getInstance()
								.get(AppMessageService.class);
						eventService.post(new AppMessageEvent("account_deleted")
								.type("account")
								.desc(xmlExp.getMessage())
								.code(xmlExp.code + ""));
						return account;
					}
				}

				throw xmlExp;
			}

			// The top-level patient_id wins; the patient node's id is only used when it is empty,
			// for example an empty patient_id and id 42 give userId 42.
			String localUserId = xml.getText("patient_id", "");
			if (!localUserId.isEmpty()) {
				account.userId = localUserId;
			}

			// first of all build patient, then basic information (all patient data extends this info)
			List<XmlResponse> patients = xml.getChildren("patient");
			// Each patient node overwrites the scalar fields, so with several nodes the last one
			// decides name, email, role and flags, while kids and contracts from every node are
			// added up.
			for (XmlResponse p_xml : patients) {
				account.firstName = p_xml.getText("first-name");
				account.lastName = p_xml.getText("last-name");
				account.email = p_xml.getText("email");
				account.birthDay = p_xml.getText("formatted-birthday");
				account.phone = p_xml.getText("mobile");
				if (!p_xml.getText("id").isEmpty()) {
					if (account.userId.isEmpty()) {
						account.userId = p_xml.getText("id");
					}
				}
				account.token = p_xml.getText("token");

				Strings.get("app_var").equals("hap");
				// Default role, kept when kids-relation is empty or matches none of the role
				// texts.
				account.role = "myself";

				String remoteRole = p_xml.getText("kids-relation");

				// userPossibleRoles is the space-separated role key list from the string resources
				// plus u0_patient_backend, so it is never empty.
				String[] possibleRole = Strings.get("userPossibleRoles").split("\\s");
				List<String> userPossibleRoles = new LinkedList<>(Arrays.asList(Strings.get("userPossibleRoles").split("\\s")));
				userPossibleRoles.add("u0_patient_backend");

				if (!remoteRole.isEmpty()) {
					// The server sends a role text, not a key: each key's text is compared without
					// case and the matching key is stored. The second test runs in every pass, so
					// a remote value equal to the u0_patient_backend text becomes u0_patient in
					// the first pass unless the first key's text matches already.
					for (String roleKey : userPossibleRoles) {
						if (remoteRole.equalsIgnoreCase(Strings.get(roleKey))) {
							account.role = roleKey;

							break;
						}

						if (remoteRole.equalsIgnoreCase(Strings.get("u0_patient_backend"))) {
							account.role = "u0_patient";

							break;
						}
					}
				}
				// Every account built by parse counts as having a password.
				account.isPasswordSet = true;

				// Each flag is true only for one exact text: ovs must be "1", while has-chat and
				// has-otv must be "true"; anything else, including a missing element, gives false.
				account.isOVSAllowed = p_xml.getText("ovs").equals("1");

				account.isChatAllowed = p_xml.getText("has-chat").equals("true");
				account.isOtvAllowed = p_xml.getText("has-otv").equals("true");
				account.pendingEmail = p_xml.getText("pending-email");
				// The literal text "null" from the server is stored as no pending email.
				if (account.pendingEmail.equals("null")) {
					account.pendingEmail = "";
				}
				account.isVerified = p_xml.getText("verified").equals("true");
				account.isConfirmed = p_xml.getText("email-confirmed").equals("true");

				// "praxis-verified" is only applied when present
				String praxisVerified = p_xml.getText("praxis-verified");
				if (!praxisVerified.isEmpty()) {
					account.praxisVerified = praxisVerified.equals("true");
				}

				// Holds the insurance number of the first kid that has an insurance-number
				// element, used below when the patient's own number is empty.
				String tmpInsuranceNumber = "";

				// kids
				boolean insuranceNumberNotFound = true;
				List<XmlResponse> kidsArray = p_xml.getChildren("kids");
				for (XmlResponse node : kidsArray) {

					List<XmlResponse> kids_array = node.getChildren("kid");
					// Each kid node becomes a Patient added to account.patients, in document
					// order.
					for (XmlResponse kid : kids_array) {
						XmlResponse insuranceIdXml;
						XmlResponse insuranceNumberXml;

						Patient kidStruct = new Patient();

						kidStruct.firstName = kid.getText("first-name");
						kidStruct.lastName = kid.getText("last-name");
						kidStruct.birthDay = kid.getText("birthday");
						kidStruct.ID = kid.getText("id");

						insuranceIdXml = kid.getChild("insurance");
						if (insuranceIdXml != null) {
							kidStruct.insuranceId = insuranceIdXml.getText("id");
						}
						insuranceNumberXml = kid.getChild("insurance-number");
						if (insuranceNumberXml != null) {
							kidStruct.insuranceNumber = insuranceNumberXml.value;
							// Only the first kid with an insurance-number element counts, even if
							// its value is empty; later kids never replace it.
							if (insuranceNumberNotFound) {
								tmpInsuranceNumber = kidStruct.insuranceNumber;
								insuranceNumberNotFound = false;
							}
						}

						kidStruct.gender = kid.getText("sex");
						kidStruct.relationship = kid.getText("patient-relation");
						kidStruct.properties = kid.getText("properties");
						kidStruct.hasOtv = kid.getText("has-otv").equals("true");

						kidStruct.verified = kid.getText("praxis-verified").equals("true");

						// The due date is only read for the u0_patient role, which was set earlier
						// in the same patient node, and an empty value keeps the Patient's
						// default.
						if(account.role.equals("u0_patient")) {
							XmlResponse dueDate = kid.getChild("due-date");
							if (dueDate != null) {
								Log.d("dueDateUpdate", dueDate.value);
							}
							if (dueDate != null && !dueDate.value.isEmpty())
								kidStruct.dueDate = dueDate.value;
						}

						XmlResponse signaturesNode = kid.getChild("participant-statements");
						if (signaturesNode != null) {
							List<XmlResponse> statements = signaturesNode.getChildren("participant-statement");
							for (XmlResponse statementXml : statements) {
								ContractStatement signature = new ContractStatement();
								signature.id = statementXml.getText("id");
								signature.userId = statementXml.getText("user-id");

								signature.docName = statementXml.getText("arztName");

								XmlResponse contractXml = statementXml.getChild("contract");
								if (contractXml != null) {
									// The kid's full name is appended, for example a title T for
									// kid Anna Muster becomes "T (für Anna Muster)", so contracts
									// of different kids can be told apart; top-level contracts
									// keep the bare title.
									signature.name = contractXml.getText("title") + " (für " + kidStruct.getFullName() + ")";
									signature.contractId = contractXml.getText("id");
									signature.intro = contractXml.getText("intro");
									signature.sectionName = contractXml.getText("section-name");
									signature.needsSignature = contractXml.getText("need-signature").equals("true");

									// looks like extra_docs
									try {
										// The info-document text is a JSON array of objects with
										// info_document_title and info_document_url. Any failure
										// is only logged, and links added before the failing
										// element stay in extraDocs.
										String info_documentans = contractXml.getText("info-document");
										JsonArray infoDoc = new Gson().fromJson(Utils.cleanupJSONString(info_documentans), JsonArray.class);
										for (JsonElement element : infoDoc) {
											DocumentLink documentLink = new DocumentLink();
											JsonObject infoObj = element.getAsJsonObject();

											documentLink.name = infoObj.get("info_document_title").getAsString();
											documentLink.url = infoObj.get("info_document_url").getAsString();

											signature.extraDocs.add(documentLink);
										}
									} catch (Exception Ex) {
										Log.e(TAG, "error parsing infoDocument: " + Ex.getMessage());
									}
								}

								signature.templateUrl = statementXml.getText("document-url");
								signature.signedContractUrl = statementXml.getText("signed-document-url");
								// The date is read as yyyy-MM-dd in the device time zone; a null
								// result leaves the statement unsigned with no place.
								signature.signedDate = DateHelper.parse(statementXml.getText("signature-date"), "yyyy-MM-dd", TimeZone.getDefault());
								if (signature.signedDate != null) {
									signature.signed = true;
									signature.signedPlace = statementXml.getText("signature-location");

									// A signed statement without its own signed document falls
									// back to the template URL, so a signed contract always has a
									// link to open.
									if (signature.signedContractUrl.isEmpty()) {
										signature.signedContractUrl = signature.templateUrl;
									}
								}

								kidStruct.contracts.add(signature);
							}
						}

						account.patients.add(kidStruct); // store kid structure
					}
				} // end of kids

				// without the kid model the default patient carries insurance, sex and due date
				if (!Strings.get("patient_kid_model").equals("true")) {
					// In this mode insurance, sex and due date come from the patient node and are
					// written to the default patient.
					Patient def_patient = account.getDefaultPatient();
					XmlResponse insuranceNumberXml;

					XmlResponse insuranceIdXml = p_xml.getChild("insurance");
					if (insuranceIdXml != null) {
						def_patient.insuranceId = insuranceIdXml.getText("id");
					}

					// The list always holds the added u0_patient_backend key, so this branch
					// always runs.
					if (!userPossibleRoles.isEmpty()) {
						insuranceNumberXml = p_xml.getChild("insurance-number");
						// An empty own number falls back to the first kid's number, for example an
						// empty patient number and a first kid with A123 give the default patient
						// A123.
						def_patient.insuranceNumber = (insuranceNumberXml != null && !insuranceNumberXml.value.isEmpty()) ? insuranceNumberXml.value : tmpInsuranceNumber;
					}

					XmlResponse genderXml = p_xml.getChild("sex");
					if (genderXml != null && !genderXml.value.isEmpty()) {
						def_patient.gender = genderXml.value;
					}

					XmlResponse dueDate = p_xml.getChild("due-date");
					if (dueDate != null && !dueDate.value.isEmpty())
						def_patient.dueDate = dueDate.value;
				}

				// A non-empty properties text goes to the default patient when no role list is
				// configured or the role is myself, otherwise to the account itself.
				XmlResponse propertyXml = p_xml.getChild("properties");
				if (propertyXml != null && !propertyXml.value.equals("")) {
					if (Strings.get("userPossibleRoles").isEmpty()) {
						account.getDefaultPatient().properties = propertyXml.value;
					} else {
						if (account.role.equals("myself")) {
							account.getDefaultPatient().properties = propertyXml.value;
						} else {
							account.properties = propertyXml.value;
						}
					}
				}

				// top level signing contract
				XmlResponse signaturesNode = p_xml.getChild("participant-statements");
				// Top-level statements belong to the default patient and, unlike kid statements,
				// log info-document failures at debug level only.
				if (signaturesNode != null) {
					List<XmlResponse> statements = signaturesNode.getChildren("participant-statement");
					for (XmlResponse statementXml : statements) {
						ContractStatement signature = new ContractStatement();
						signature.id = statementXml.getText("id");
						signature.userId = statementXml.getText("user-id");

						signature.docName = statementXml.getText("arztName");

						XmlResponse contractXml = statementXml.getChild("contract");
						if (contractXml != null) {
							signature.name = contractXml.getText("title");
							signature.contractId = contractXml.getText("id");
							signature.intro = contractXml.getText("intro");
							signature.sectionName = contractXml.getText("section-name");
							signature.needsSignature = contractXml.getText("need-signature").equals("true");

							// looks like extra_docs
							try {
								String info_documentans = contractXml.getText("info-document");
								JsonArray infoDoc = new Gson().fromJson(Utils.cleanupJSONString(info_documentans), JsonArray.class);
								for (JsonElement element : infoDoc) {
									DocumentLink documentLink = new DocumentLink();
									JsonObject infoObj = element.getAsJsonObject();

									documentLink.name = infoObj.get("info_document_title").getAsString();
									documentLink.url = infoObj.get("info_document_url").getAsString();

									signature.extraDocs.add(documentLink);
								}
							} catch (Exception Ex) {
								Log.d(TAG, "error parsing infoDocument: " + Ex.getMessage());
							}
						}

						signature.templateUrl = statementXml.getText("document-url");
						signature.signedContractUrl = statementXml.getText("signed-document-url");
						signature.signedDate = DateHelper.parse(statementXml.getText("signature-date"), "yyyy-MM-dd", TimeZone.getDefault());
						if (signature.signedDate != null) {
							signature.signed = true;
							signature.signedPlace = statementXml.getText("signature-location");

							if (signature.signedContractUrl.isEmpty()) {
								signature.signedContractUrl = signature.templateUrl;
							}
						}

						account.getDefaultPatient().contracts.add(signature);
					}
				}
			}

			// patient properties <properties>...</properties>
			List<XmlResponse> properties = xml.getChildren("properties");
			// Each item of every top-level properties block is put into account.props under its
			// element name.
			for (XmlResponse propertyHolder : properties) { // properties
				List<XmlResponse> entries = propertyHolder.getItems();
				// save each property to the account properties
				for (XmlResponse entry : entries) {
					String propertyName = entry.name;
					String propertyValue = entry.value;
					account.props.put(propertyName, propertyValue);
				}
			}

			// account top level elements if exists mobile_id in account xml - update mobile id
			// if not, just use previously saved
			account.mobile_id = null;
			// getText with no default is expected to give an empty text here, since isEmpty is
			// called on it straight away.
			account.mobile_id =  xml.getText("mobile_id");
			if (account.mobile_id.isEmpty()) {
				account.mobile_id = AccountInfo.getInstance().getCredentials().getMobileId();
			} else { // update mobile id
				// Storing the XML's token and mobile id in the credentials here makes the
				// credentials read near the end of parse return these same values.
				AccountInfo.getInstance().setCredentials(new UserCredentials(account.userId, account.token, account.mobile_id));
			}


			// save current locale on firebase crashlytics
			FirebaseCrashlytics.getInstance().setCustomKey("locale",Locale.getDefault().getDisplayName());

			// only one doctor is kept
			List<XmlResponse> doctors = xml.getChildren("doctor");
			// Cleared first so an XML without doctor nodes gives an account with no doctor.
			account.doctor = null;
			// Each doctor node replaces the previous one, so the last node decides: an earlier
			// doctor with an id is dropped when the last one has none, and chat is then disabled.
			for (XmlResponse d_xml : doctors) {
				Doctor nextDoc = new Doctor();

				nextDoc.ID = d_xml.getText("id");
				nextDoc.userID = d_xml.getText("user-id");
				nextDoc.name = d_xml.getText("name");
				nextDoc.image = d_xml.getText("filename");
				// The avatar download runs on the io scheduler and is not awaited; parse carries
				// on with the other doctor fields at once.
				if(!nextDoc.image.isEmpty())
				{
					String url = nextDoc.getImageLink(); // preload icon
					// new URL throws when the link is malformed, and that exception leaves parse
					// through sneakyThrow.
					String fileName = NetworkManager.getFileNameFromUrl(new URL(url));
					Observable.just(new ActionContext("go", ActionContext.ResultStatus.WAIT)
						.put("url", url)
						.put("name", fileName)
						.put("cnuid", "di"))
						.subscribeOn(Schedulers.io())
						.map(doc -> {
							String url2;
							String url_original = (String) doc.get("url");
							url2 = url_original;
							// A relative path is made absolute with the API base URL after
							// dropping one leading slash, for example /img/a.png becomes base URL
							// plus img/a.png.
							if (!url_original.startsWith("http://") && !url_original.startsWith("https://")) {
								if (url_original.startsWith("/")) {
									url_original = url_original.substring(1);
								}
								NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
								url2 = ns.getApiBaseUrl() + url_original;
								doc.put("url", url2);
							}
							return doc;
						})
						.flatMap(doc -> {
							String name = (String) doc.get("name");
							String downloadUrl = (String) doc.get("url");
							String cnuid = (String) doc.get("cnuid");
							Log.d(TAG,"got url: " + downloadUrl);
							// The name is put back on the result because the download call returns
							// its own ActionContext.
							return NetworkManager.downloadFileRxWiHeadersWith401ErrorHandling(
								downloadUrl,
								cnuid
							).doOnNext(newDoc -> {
								newDoc.put("name", name);
							});
						})
						.flatMap(doc -> {
							if (doc.status == ActionContext.ResultStatus.SUCCESS) {

								String hash = (String) doc.get("hash");
								// The download leaves the file in the cache directory under the
								// hash it reports.
								File fileCached = new File(MyApplication.getAppContext().getCacheDir().getAbsoluteFile() + "/" + hash);
								if (fileCached.exists()) {
									// The copy goes to the app's external files directory under
									// the file name taken from the URL, which overwrites an
									// earlier copy of the same avatar.
									File destFolder = new File(MyApplication.getAppContext().getExternalFilesDir(null), fileName);

									try (FileInputStream fis = new FileInputStream(fileCached);
										 FileOutputStream fos = new FileOutputStream(destFolder)) {

										byte[] buffer = new byte[8192];
										int length;

										// read returns -1 at end of file, so the loop copies
										// chunks of up to 8192 bytes until then.
										while ((length = fis.read(buffer)) > 0) {
											fos.write(buffer, 0, length);
										}
									} catch (Exception e) {
										Log.e(TAG, "error copying doctor avatar file: " + e.getMessage());
									}
								}
							}

							return Observable.just(doc);
						}).subscribe();

				}

				nextDoc.phone = d_xml.getText("phone");

				nextDoc.position = d_xml.getText("job-title");
				nextDoc.url = d_xml.getText("url");
				// A doctor without url uses the homepage-id text instead.
				if (nextDoc.url.isEmpty()) {
					nextDoc.url = d_xml.getText("homepage-id");
				}
				nextDoc.type = d_xml.getText("doctor-type");
				nextDoc.kv = d_xml.getText("kv");
				nextDoc.lv = d_xml.getText("lv");
				nextDoc.praxis_id = d_xml.getText("praxis-id");

				// colleague doctors
				List<XmlResponse> colleaguesList = d_xml.getChildren("colleagues");
				// Every colleague inside every colleagues block is added; the praxis-app flag
				// accepts "true" in any case.
				for (XmlResponse colleagues : colleaguesList) {

					List<XmlResponse> colleaguesArray = colleagues.getChildren("colleague");
					for (XmlResponse colel : colleaguesArray) {
						Colleague colstructure = new Colleague();

						colstructure.name = colel.getText("colleague-name");
						colstructure.hasPraxisApp = colel.getText("colleague-praxis-app").equalsIgnoreCase("true");
						colstructure.colId = colel.getText("user-id");
						colstructure.colFilename = colel.getText("filename");

						nextDoc.colleagues.add(colstructure);
					}
				}

				// doctor opening times
				List<XmlResponse> tmp0 = d_xml.getChildren("openings");
				for (XmlResponse openings : tmp0) {

					List<XmlResponse> openingsArray = openings.getChildren("opening");
					for (XmlResponse opening : openingsArray) {
						DoctorSchedule openingstime = new DoctorSchedule();

						openingstime.day = opening.getText("label");
						String value = opening.getText("value");
						// replace break ("<br />") tags to normal new line ("\n")
						if (value != null) {
							// Matches br tags with or without slash and spaces, in any case, for
							// example "Mo<BR/>Di" becomes "Mo" and "Di" on two lines.
							openingstime.text = Pattern.compile("<br\\s*/?\\s*>", Pattern.CASE_INSENSITIVE).matcher(value).replaceAll("\n");
						}

						nextDoc.schedule.add(openingstime);
					}
				}

				// without openings, fall back to the per-weekday fields
				if (nextDoc.schedule.isEmpty()) {
					// The fallback keys run in this order; each day label comes from the string
					// resources and a missing element is skipped, so addtext, when present, is
					// always the last entry.
					String weekdays = "mon tue wed thu fri sat sun addtext";
					for (String key : weekdays.split(" ")) {
						XmlResponse node = d_xml.getChild(key);
						if (node == null) {
							continue;
						}
						DoctorSchedule openingstime = new DoctorSchedule();
						openingstime.day = Strings.get(key);
						openingstime.text = node.value;

						nextDoc.schedule.add(openingstime);
					}
				}

				// doctor address
				List<XmlResponse> tmp1 = d_xml.getChildren("addresses");
				for (XmlResponse addresses : tmp1) {

					List<XmlResponse> addressesArray = addresses.getChildren("address");
					for (XmlResponse address : addressesArray) {
						String zip = address.getText("zip");
						String street = address.getText("street");
						String city = address.getText("city");

						DoctorAddress docAdress = new DoctorAddress(zip, city, street);

						nextDoc.addresses.add(docAdress);
					}
				}

				// With no addresses block one address is built from the flat zip, city and street
				// fields, even if they are empty, so every parsed doctor has at least one address.
				if (nextDoc.addresses.isEmpty()) {
					String city = d_xml.getText("city");
					String street = d_xml.getText("street");
					String zip = d_xml.getText("zip");
					DoctorAddress docAdress = new DoctorAddress(zip, city, street);

					nextDoc.addresses.add(docAdress);
				}

				// doctor links
				String prevUrl = "";

				// At most two links are read. prevUrl is updated even when a link is skipped, so
				// if weblink1 and weblink2 are both x, only link 1 can be added, and if link 1 had
				// no title neither is added.
				for (int i = 1; i <= 2; i++) {
					String title = d_xml.getText("webtitle" + i);
					String url = d_xml.getText("weblink" + i);
					if (!title.isEmpty() && !url.isEmpty() && !url.equals(prevUrl)) {
						nextDoc.links.add(new DoctorLink(title, url));
					}
					prevUrl = url;
				}

				// chat marks
				XmlResponse chatmarksNode = d_xml.getChild("chat-marks");
				// Each chat-mark becomes a color and title pair in document order.
				if (chatmarksNode != null) {
					List<XmlResponse> tmp2 = chatmarksNode.getChildren("chat-mark");
					for (XmlResponse chatMark : tmp2) {
						DoctorChatMark mark = new DoctorChatMark(chatMark.getText("color"), chatMark.getText("title"));
						nextDoc.chatMarks.add(mark);
					}
				}

				// user info
				XmlResponse userinfo = d_xml.getChild("user");
				if (userinfo != null) {
					// vs-id decides the new OVS flag, except that the hap app variant always sets
					// it.
					nextDoc.hasNewOVS = !userinfo.getText("vs-id").isEmpty();
					if (Strings.get("app_var").equals("hap")) {
						nextDoc.hasNewOVS = true;
					}

					XmlResponse getKeyPub = userinfo.getChild("get-key-pub");
					if (getKeyPub != null) {
						// A non-numeric get-key-pub gives a null key id; when the element is
						// missing the field is left unchanged.
						try {
							String strVal = getKeyPub.value;
							long tmp = Long.parseLong(strVal);
							nextDoc.publicKeyId = Long.valueOf(tmp);
						} catch (NumberFormatException ex) {
							nextDoc.publicKeyId = null;
						}
					}

					nextDoc.chatDisableText = userinfo.getText("praxis-chat-disabled-text");
				}

				XmlResponse chatStatusMessgae = d_xml.getChild("chatstatus");
				if (chatStatusMessgae != null) {
					nextDoc.chatStatusMessage = chatStatusMessgae.value;
				}

				// Assigned before the id check so the following test can clear it.
				account.doctor = nextDoc;
				// a doctor without id counts as no doctor, and chat is disabled
				if (account.doctor.ID == null || account.doctor.ID.isEmpty()) {
					account.doctor = null;
					account.isChatAllowed = false;
				}
			}

			if (account.doctor == null) {
				Log.d(TAG,"xml: account without doctor!");
			}

			// Only this point sets isReady, so an account counts as ready only after the whole XML
			// was read without an exception.
			account.isReady = true;

			// Token and mobile id always come from the stored credentials, not from the XML; if
			// mobile_id was present they were updated with it above.
			UserCredentials creds = AccountInfo.getInstance().getCredentials();
			account.token = creds.getToken();
			account.mobile_id = creds.getMobileId();

			// The comparison needs a previous ready account; during construction lastKnownAccount
			// is still null, so loading the saved file posts no feature events.
			if (lastKnownAccount != null && lastKnownAccount.isReady) {
				// check if we have changed OVS or OTV - notify bar
				if (lastKnownAccount.isOVSAllowed != account.isOVSAllowed) {
					AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
					appMessageService.post(new AppMessageEvent("ovs_changed").type("feature"));
				}

				if (lastKnownAccount.isOtvAllowed != account.isOtvAllowed) {
					AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
					appMessageService.post(new AppMessageEvent("otv_changed").type("feature"));
				}
			}

			return account;
		} catch (Throwable undeclared) {
			// sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
			// check.
			throw sneakyThrow(undeclared);
		}
	}

	public Observable<Account> parseRX(XmlResponse xml) {
		// parse runs when the stream is subscribed, and anything it throws arrives as onError
		// instead of escaping to the caller.
		return Observable.just(xml).map(x -> parse(x));
	}

	/**
	 * Posts the chosen doctor's user id. A 204 response is turned into SUCCESS, and success is
	 * followed by a full reloadRX so the new doctor appears in the account; the reload's "ook" is
	 * copied into the context message.
	 */
	public Observable<ActionContext> changeDoctor(DoctorShortInfo doc) {
		return Observable.just(
				new ActionContext("change_doctor", ActionContext.ResultStatus.WAIT)
			)
			.flatMap(
				a -> {
					a.put("request", new RequestHeaders()
						.addHeader("id", doc.user_id)
						.getHeaders()
					);

					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					return ns.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/doctors/change", "new_access_token", a);
				}
			).flatMap(
					a -> {
						if((int)a.get("code") == 204)
						{
							a.status = ActionContext.ResultStatus.SUCCESS;
						}
						if(a.status == ActionContext.ResultStatus.SUCCESS) {
							return this.reloadRX().map(ok -> {
								a.message = (String) ok;
								return a;
							});
						}
						return Observable.just(a);
					}
			);
	}

	/**
	 * Registers a new patient: the password is validated on the server first, then the patient is
	 * created and, on success, logged in with the same email and password so the token and the
	 * account are stored. account.doctor must be set because its userID is sent.
	 */
	public Observable<ActionContext> create(Account account, String recaptchaToken) {
		return Observable.just(
				new ActionContext("create_account")
			)
			.subscribeOn(Schedulers.io())
			.flatMap(a -> validatePassword(account.password))
			.flatMap(a -> {
				// From here on the ActionContext is the one returned by validatePassword; an ERROR
				// there ends the chain with its message, and on success its request entry is
				// replaced with the registration headers.
				if(a.status == ActionContext.ResultStatus.ERROR)
				{
					return Observable.just(a);
				}
				RequestHeaders requestHeaders = new RequestHeaders().addHeader("patient[first_name]", account.firstName)
					.addHeader("patient[last_name]", account.lastName)
					.addHeader("email_confirmation_token", recaptchaToken)
					.addHeader("patient[email]", account.email)
					.addHeader("patient[mobile]", account.phone)
					.addHeader("patient[client_id]", Strings.get("client_id"))
					.addHeader("patient[user_id]", account.doctor.userID)
					.addHeader("patient[password]", account.password);

				// app_var chooses extra fields: ains sends the risk property, fin sends the
				// default patient's due date when it is set.
				String application = Strings.get("app_var");

				if (application.equals("ains") && account.props.get("risk") != null)
					requestHeaders.addHeader("patient[risk]", account.props.get("risk"));
				if (Strings.get("app_var").equals("fin") && !account.getDefaultPatient().dueDate.isEmpty())
					requestHeaders.addHeader("patient[due_date]", account.getDefaultPatient().dueDate);

				// With configured roles, except in hap, the role's display text is sent as
				// kids_relation.
				if (!Strings.get("userPossibleRoles").isEmpty() && !application.equals("hap")) {
					String relation = Strings.get(account.role);

					// Two display texts are shortened to the form the backend expects, for example
					// the U0 text U0-Beratung/Schwangere is sent as U0Beratung-Schwangere.
					if(relation.equals("Jugendlicher/Erwachsener")) {
						relation = "Jugendlicher";
					}
					else if (relation.equals("U0-Beratung/Schwangere")) {
						relation = "U0Beratung-Schwangere";
					}
					requestHeaders.addHeader("patient[kids_relation]", relation);

					// Without the kid model the default patient's insurance, sex and due date go
					// as kid fields, while birthday and insurance id go as patient fields.
					if(!Strings.get("patient_kid_model").equals("true")) {
						requestHeaders.addHeader("kid[insurance_id]", account.getDefaultPatient().insuranceId);
						requestHeaders.addHeader("kid[insurance_number]", account.getDefaultPatient().insuranceNumber);
						requestHeaders.addHeader("kid[first_name]", account.firstName);
						requestHeaders.addHeader("kid[last_name]", account.lastName);
						requestHeaders.addHeader("patient[birthday]", account.birthDay);
						requestHeaders.addHeader("patient[insurance_id]", account.getDefaultPatient().insuranceId);

						requestHeaders.addHeader("kid[sex]", account.getDefaultPatient().gender);
						if (account.role.equals("u0_patient"))
							requestHeaders.addHeader("kid[due_date]", account.getDefaultPatient().dueDate);
					}
				} else if (!application.equals("hap")) {
					// Without configured roles, except in hap, insurance and sex are sent as
					// patient fields.
					requestHeaders.addHeader("patient[birthday]", account.birthDay);
					requestHeaders.addHeader("patient[insurance_id]", account.getDefaultPatient().insuranceId);
					requestHeaders.addHeader("patient[insurance_number]", account.getDefaultPatient().insuranceNumber);

					requestHeaders.addHeader("patient[sex]", account.getDefaultPatient().gender);
				}

				a.put("request", requestHeaders);

				NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
				// No token name is passed because the user has no token before signing up.
				return ns.performBackendRequest("POST", "patient_api/v2/patients", null, a);
			})
			.flatMap(a -> {
				if(a.status == ActionContext.ResultStatus.SUCCESS)
				{
					// commit writes this flag synchronously; the second flag is written
					// asynchronously by apply.
					PreferenceStore.getPreferences().edit().putBoolean("manually_created_mamoi", true).commit();
					PreferenceStore.getPreferences().edit().putBoolean(SettingsChangeMailActivity.HARD_FORCE_CONFIRM_EMAIL, true).apply();
					// The login result replaces the registration result, so a failed login reports
					// an error even though the account was created.
					return this.login(account.email, account.password);
				}
				return Observable.just(a);
			});
	}

	public Observable<ActionContext> createPassword(String email, String password) {
		// An empty token is sent when Firebase could not supply one.
		return getPushDeviceToken().map(
				t -> new ActionContext("", ActionContext.ResultStatus.WAIT).put("token", t)
			)
			.flatMap(
				a -> {
					String token = (String) a.get("token");
					// The credentials are read when the stream runs, not when the method is
					// called.
					UserCredentials creds = AccountInfo.getInstance().getCredentials();

					a.put("request", new RequestHeaders()
						.addHeader("id", creds.getUserId())
						.addHeader("patient[email]", email)
						.addHeader("patient[password]", password)
						.addHeader("patient[token]", creds.getToken())
						.addHeader("mobile[mobile_token]", token)
						.addHeader("mobile[mobile_type]", "1")
					);
					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					return ns.performBackendRequest("POST", "patients/create_account.xml", "patient", a);
				}
			)
			.flatMap(
					a -> {
						if(a.status == ActionContext.ResultStatus.SUCCESS) {
							// Waits for the account reload, then emits the original context, not
							// the reload string.
							return this.reloadRX().map(ok -> a);
						}
						return Observable.just(a);
					}
				);
	}

	public Observable<ActionContext> sendVerificationCode(String code) {
		ActionContext context = new ActionContext("send_verification_code");
		context.put("request", new RequestHeaders().addHeader("code", code));

		NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
		// Returns the server's answer as is; the account is not reloaded.
		return ns.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/verifications", "new_access_token", context);
	}

	public Observable<ActionContext> sendSecurityKey(byte[] key) {
		// The key is encoded once at call time; the credentials are read only when the stream
		// runs.
		String keyEnc = CryptoUtils.encode(key);

		return Observable.just(keyEnc)
			.flatMap(
				code -> {
					UserCredentials credentials = AccountInfo.getInstance().getCredentials();
					RequestHeaders headers = new RequestHeaders()
						.addHeader("patient_id", "" + credentials.getUserId())
						.addHeader("patient_token", credentials.getToken())
						.addHeader("qr_string", keyEnc);

					ActionContext actionContext = new ActionContext("", ActionContext.ResultStatus.WAIT);
					actionContext.put("request", headers);

					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					return ns.performBackendRequest("POST", "qr.xml", "patient", actionContext);
				}
			);
	}

	public Observable<ActionContext> uploadContractWoSignature(String statementId) {
		// The statement is looked up in lastKnownAccount, so it must be among the contracts
		// already parsed from the server.
		Pair<Patient, ContractStatement> contractStatementPair = lastKnownAccount.findPatientContractById(statementId);
		// A missing statement ends at once with an ERROR context and no request.
		if (contractStatementPair == null) {
			ActionContext ret = new ActionContext("contract_not_found");
			ret.status = ActionContext.ResultStatus.ERROR;
			return Observable.just(ret);
		}

		Patient patient = contractStatementPair.first;


		Date date = new Date();
		// Today's date in the device locale and time zone as yyyy-MM-dd, the same pattern parse
		// uses when it reads signature-date.
		String signatureDate = DateHelper.format(date, "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());

		MultipartBody.Builder builder = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("kid[id]", patient.ID)
			.addFormDataPart("participant_statement[signature_date]", signatureDate);

		ActionContext actionContext = new ActionContext("upload_contract");
		actionContext.put("request", builder.build());

		NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
		// Only the kid id and the date are sent; the account is not reloaded here.
		return ns.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/participant_statements/" + statementId, "new_access_token", actionContext);
	}

	public Observable<ActionContext> uploadContractSignature(String statementId, File signatureFile, String place) {
		// The signature file is checked first, so a missing file reports signature_not_found even
		// when the statement is unknown too.
		if (!signatureFile.exists()) {
			ActionContext ret = new ActionContext("signature_not_found");
			ret.status = ActionContext.ResultStatus.ERROR;
			return Observable.just(ret);
		}

		Pair<Patient, ContractStatement> contractStatementPair = lastKnownAccount.findPatientContractById(statementId);
		if (contractStatementPair == null) {
			ActionContext ret = new ActionContext("contract_not_found");
			ret.status = ActionContext.ResultStatus.ERROR;
			return Observable.just(ret);
		}

		Patient patient = contractStatementPair.first;

		Date date = new Date();
		String signatureDate = DateHelper.format(date, "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());


		// The signature image is sent as the file part signature.png with type image/png, next to
		// the date and place fields.
		MultipartBody.Builder builder = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("kid[id]", patient.ID)
			.addFormDataPart("participant_statement[signature_date]", signatureDate)
			.addFormDataPart("participant_statement[signature_location]", place)
			.addFormDataPart("participant_statement[signature]", "signature.png",
				RequestBody.create(MediaType.parse("image/png"), signatureFile));

		ActionContext actionContext = new ActionContext("upload_contract");
		actionContext.put("request", builder.build());

		NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
		return ns.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/participant_statements/" + statementId, "new_access_token", actionContext);

	}

	public Observable<ActionContext> update(Account account, ActionContext actionContext) {
		// A null context is replaced by a new one, so the result is always a usable ActionContext.
		if (actionContext == null) {
			actionContext = new ActionContext("", ActionContext.ResultStatus.WAIT);
		}
		actionContext.put("account", account);
		return Observable.just(actionContext)
			.flatMap(
				a -> {
					Account ac = (Account) a.get("account");

					// Name, email and mobile are always sent; the fields below depend on app_var
					// and the string resources.
					RequestHeaders headers = new RequestHeaders()
						.addHeader("patient[first_name]", ac.firstName)
						.addHeader("patient[last_name]", ac.lastName)
						.addHeader("patient[email]", ac.email)
						.addHeader("patient[mobile]", ac.phone);

					String application = Strings.get("app_var");

					if (application.equals("ains") && ac.props.get("risk") != null)
						headers.addHeader("patient[risk]", ac.props.get("risk"));
					// account.properties is filled by parse only for roles other than myself.
					if (ac.properties != null) {
						headers.addHeader("patient[properties]", ac.properties);
					}

					if(!Strings.get("patient_kid_model").equals("true"))
					{
						headers.addHeader("patient[birthday]", ac.birthDay);
						headers.addHeader("patient[insurance_id]", ac.getDefaultPatient().insuranceId);
						// Without a role list the default patient's data is sent as patient
						// fields, otherwise as kid fields.
						if(Strings.get("userPossibleRoles").isEmpty())
						{
							headers.addHeader("patient[insurance_id]", ac.getDefaultPatient().insuranceId);
							headers.addHeader("patient[insurance_number]", ac.getDefaultPatient().insuranceNumber);

							headers.addHeader("patient[sex]", ac.getDefaultPatient().gender);
							headers.addHeader("patient[properties]", ac.getDefaultPatient().properties);
						}
						else {
							headers.addHeader("kid[insurance_id]", ac.getDefaultPatient().insuranceId);
							headers.addHeader("kid[insurance_number]", ac.getDefaultPatient().insuranceNumber);
							headers.addHeader("kid[sex]", ac.getDefaultPatient().gender);
							headers.addHeader("kid[properties]", ac.getDefaultPatient().properties);
						}

						// account and ac refer to the same object, so this is the role of the
						// account being sent.
						if(account.role.equals("u0_patient"))
							headers.addHeader("kid[due_date]", ac.getDefaultPatient().dueDate);
						else if (Strings.get("app_var").equals("fin"))
							headers.addHeader("patient[due_date]", ac.getDefaultPatient().dueDate);
					}

					a.put("request", headers);

					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					return ns.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/patients", "new_access_token", a);
				}
			)
			.doOnNext(
				a -> {
					// Any 2xx code is treated as success.
					int code = (Integer) a.get("code");
					if(code >= 200 && code <= 299)
					{
						a.status = ActionContext.ResultStatus.SUCCESS;
					}

					// The reload runs on the AccountSource registered in ServiceLocator, starts in
					// the background and does not delay this result.
					if(a.status == ActionContext.ResultStatus.SUCCESS) {
						((AccountSource)ServiceLocator.getInstance().get(AccountSource.class)).reload();
					}
				}
			);
	}

	public Observable<ActionContext> updatePatient(Patient patient, ActionContext actionContext) {
		if(actionContext == null)
		{
			actionContext = new ActionContext("", ActionContext.ResultStatus.WAIT);
		}
		return Observable.just(actionContext)
			.flatMap(
				a -> {

					// Name, birthday, sex and relation are always sent; properties only when not
					// null.
					RequestHeaders headers = new RequestHeaders()
						.addHeader("kid[first_name]", patient.firstName)
						.addHeader("kid[last_name]", patient.lastName)
						.addHeader("kid[birthday]", patient.birthDay)
						.addHeader("kid[sex]", patient.gender)
						.addHeader("kid[patient_relation]", patient.relationship);

					if (patient.properties != null) {
						headers.addHeader("kid[properties]", patient.properties);
					}
					// Insurance fields are sent only when the requiresInsurance resource is
					// exactly "true".
					if (Strings.get("requiresInsurance").equals("true")) {
						headers.addHeader("kid[insurance_id]", patient.insuranceId);
						headers.addHeader("kid[insurance_number]", patient.insuranceNumber);
					}
					// An empty due date is left out, so the server value is not cleared by it.
					if(patient.dueDate != null && !patient.dueDate.isEmpty())
						headers.addHeader("kid[due_date]", patient.dueDate);

					a.put("request", headers);

					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					// The kid is addressed by patient.ID in the path; the result is handled as in
					// update, and a 2xx code triggers a background reload.
					return ns.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/kids/" + patient.ID, "new_access_token", a);
				}
			).doOnNext(a -> {
				int code = (Integer) a.get("code");
				if(code >= 200 && code <= 299)
				{
					a.status = ActionContext.ResultStatus.SUCCESS;
				}

				if(a.status == ActionContext.ResultStatus.SUCCESS) {
					((AccountSource)ServiceLocator.getInstance().get(AccountSource.class)).reload();
				}

				});
	}

	/**
	 * Asks the server whether a password meets its rules. A SUCCESS response with valid "true"
	 * passes on as SUCCESS; a SUCCESS response with any other answer becomes ERROR with a readable
	 * message; a failed request passes on unchanged.
	 */
	public static Observable<ActionContext> validatePassword(String newPassword) {
		RequestHeaders hdrs =  new RequestHeaders().addHeader("password", newPassword);
		return Observable.just(new ActionContext("validate_password").put("request", hdrs))
			.subscribeOn(Schedulers.io())
			.flatMap(a -> {
				NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
				return ns.performBackendRequest("POST", "patient_api/v2/patients/validate_password", null, a);
			})
			.flatMap(a -> {
				if(a.status == ActionContext.ResultStatus.SUCCESS)
				{
					XmlResponse xml = (XmlResponse) a.get("xml");
					if(xml != null) {
						if (xml.getText("valid").equals("true")) {
							return Observable.just(a);
						}
						else {
							XmlResponse messages = xml.getChild("error_messages");

							String errorMessage = Strings.get("invalid_new_password");

							if (messages != null) {
								// Each server message becomes its own line, for example two
								// messages give the base text followed by two lines starting with
								// "- ".
								for (XmlResponse node: (List<XmlResponse>) messages.getChildren("error_message")) {
									errorMessage += "\n- " + node.value;
								}
							}

							a.message = errorMessage;
						}
					}
					else
					{
						// A SUCCESS response without XML is turned into ERROR with a fixed message
						// key.
						a.message = "server_response_null";
					}
					a.status = ActionContext.ResultStatus.ERROR;
				}
				return Observable.just(a);
			});
	}

	public Observable<ActionContext> changePassword(String newPassword, String currentPassword) {
		ActionContext context = new ActionContext("change_password", ActionContext.ResultStatus.WAIT);

		return Observable.just(context)
			.flatMap(a -> {
				// One fixed account email is refused locally with an error message and no request
				// is made; the email is read from lastKnownAccount when the stream runs.
				if(lastKnownAccount.email.trim().equalsIgnoreCase("review.account@mail.example")) {
					a.status = ActionContext.ResultStatus.ERROR;
					a.message = Strings.get("cannot_change_password");
					return Observable.just(a);
				}
				RequestHeaders hdrs = new RequestHeaders().addHeader("patient[current_password]", currentPassword)
					.addHeader("patient[password]", newPassword);
				a.put("request", hdrs);

				NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
				// Returns the server answer; no reload follows, since the password is not part of
				// the account.
				return ns.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/change_password", "new_access_token", a);
			});
	}

	/**
	 * Removes both account files and publishes an empty, not ready account; the stored credentials
	 * are not touched.
	 */
	public void clean() {
		LocalStorage.delete(ACCOUNT_FILENAME);
		LocalStorage.delete(ENC_ACCOUNT_FILENAME);
		lastKnownAccount = new Account();
		subject.onNext(lastKnownAccount);
	}

	public Observable<String> getPushDeviceToken() {
		// Emits one token, or an empty text when the Firebase task was not successful, then
		// completes.
		return Observable.create(em -> {
			Log.d("acc:", "waiting for push token");
			FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						// Get new FCM registration token
						String tokenStr = task.getResult();
						em.onNext(tokenStr);
					}
					else {
						Log.d("acc:", "getting push token is unsuccessful, returning empty");
						em.onNext("");
					}
					Log.d("acc:", "completing...");
					em.onComplete();
				})
				.addOnFailureListener(ex -> {
					// When the complete listener has already completed the emitter, it counts as
					// disposed and the error is skipped.
					if (!em.isDisposed()) {
						Log.d("acc:", "getting push token error: " + ex.getMessage());
						em.onError(ex);
					}
				});
		});
	}

	/**
	 * Fills the caller's actionContext with the push token, the app set id and device data, then
	 * posts it. Both sources must emit before the request starts, and an error in either ends the
	 * chain with that error.
	 */
	public Observable<ActionContext> postPushDeviceToken(ActionContext actionContext) {
		// it is also for vendor id
		return getPushDeviceToken()
			.zipWith(
				MyApplication.instance.getAppSetIdObservable(),
				(token, idForVendor) -> {
					String device_info = MyApplication.getDeviceInfo();
					DrJane drJane = new DrJane(MyApplication.getAppContext());
					// The marker is appended to the device info when DrJane reports a match.
					if (drJane.isDrJane()) {
						device_info += "_drjane_";
					}

					actionContext.message = "post_push_token";
					actionContext.status = ActionContext.ResultStatus.WAIT;
					actionContext.put("request", new RequestHeaders()
						.addHeader("mobile[mobile_token]", token)
						.addHeader("mobile[id_for_vendor]", idForVendor)
						.addHeader("mobile[device_info]", device_info)
						.addHeader("mobile[version_info]", "10018")
						.addHeader("mobile[mobile_type]", "1")
						.getHeaders());

					return actionContext;
				})
			.observeOn(Schedulers.io())
			.flatMap(x -> {
					// observeOn moves the request to the io scheduler, since the Firebase callback
					// may deliver the token on the main thread.
					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					return ns.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/mobiles", "new_access_token", x);
				});
	}

	public static final String CURRENT_DOCTOR_USER_ID_TAG = "pa_cdui_tag";
	public static final String CURRENT_PRAXIS_ID_TAG = "pa_cpi_tag";
	public static final String CURRENT_EMAIL_TAG = "pa_em_tag";

	/**
	 * Signs in with an OAuth password grant. On a 2xx answer the raw response is handed to
	 * AuthTokenService, then the patient XML is fetched, saved encrypted, parsed, published to
	 * lastKnownAccount and the subject, and put into the result under "acc". Unlike reloadRX there
	 * is no server error code or patient id check and no refresh timestamp.
	 */
	public Observable<ActionContext> login(String email, String password) {
		ActionContext actionContext = new ActionContext("sign_in_for_new_token");

		RequestHeaders headers = new RequestHeaders()
			.addHeader("client_id", "praxisapp")
			.addHeader("flavor_id", Strings.get("client_id"))
			.addHeader("praxisapp_client_id", Strings.get("client_id"))
			.addHeader("grant_type", "password")
			.addHeader("email", email.trim())
			.addHeader("password", password.trim());

		actionContext.put("request", headers);

		// A JSON request without a token name, since no token exists yet.
		return ((NetworkingService)ServiceLocator.getInstance().get(NetworkingService.class)).performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, actionContext)
			.subscribeOn(Schedulers.io())
			.map(
				a -> {
					int code = (Integer) a.get("code");
					// Any 2xx code counts as success and everything else becomes ERROR, whatever
					// status the request reported.
					if(code <= 299 && code >= 200) {
						a.status = ActionContext.ResultStatus.SUCCESS;
					}
					else {
						a.status = ActionContext.ResultStatus.ERROR;
					}

					if(a.status == ActionContext.ResultStatus.SUCCESS) {
						HttpResponse resp = (HttpResponse) a.get("response");
						AuthTokenService authTokenService = (AuthTokenService)ServiceLocator.getInstance().get(AuthTokenService.class);
						authTokenService.updateAuthToken(resp.toString());
					}

					return a;
				}
			).flatMap(a -> {
				if(a.status == ActionContext.ResultStatus.SUCCESS) {
					// A new context is used, so from here on the result carries the GET response,
					// not the login response.
					ActionContext newContext = new ActionContext("get_patient_infos");
					NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
					return ns.performBackendRequestWith401ErrorHandling("GET", "patient_api/v2/patients", "new_access_token", newContext);
				}
				return Observable.just(a);
			}).flatMap(a -> {
				if(a.status == ActionContext.ResultStatus.SUCCESS) {
					XmlResponse xml = (XmlResponse) a.get("xml");
					try {
						// Save the encrypted file
						boolean savedSuccess = secureFileStorage.saveEncryptedString(ENC_ACCOUNT_FILENAME, xml.toString());
						if (!savedSuccess) {
							Log.e(TAG, "cannot save account file 2");
						}
						else{
							Log.d(TAG, "saved account file success");
						}
					} catch (Exception e2) {
						Log.e(TAG, "cannot save account file 1");
						ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_saving_account_file", "error", e2.getMessage());
					}

					return this.parseRX(xml).map( newAccount -> {
						Log.d(TAG, "got new account instance after login");
						// The logged-in state is set only after parsing succeeded, right before
						// the new account is published.
						AccountInfo.getInstance().logIn();
						this.lastKnownAccount = (Account) newAccount;
						subject.onNext((Account) newAccount);

						// notify about that the account is refreshed
						AppMessageService eventService = (AppMessageService) ServiceLocator.getInstance()
								.get(AppMessageService.class);
						eventService.post(new AppMessageEvent("account_reloaded").type("account"));

						a.put("acc", newAccount);
						return a;
					});
				}

				return Observable.just(a);
			});
	}

	public Observable<ActionContext> delete(String password) {
		return Observable.just(new ActionContext("",ActionContext.ResultStatus.WAIT)).observeOn(Schedulers.io()).flatMap(a ->{
			a.put("request", new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("password", password)
				.build());

			NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
			// The password goes as a multipart form field; local files and lastKnownAccount are
			// left unchanged.
			return ns.performBackendRequestWith401ErrorHandling("DELETE", "patient_api/v1/patients", "new_access_token", a);
		});
	}

	// rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is taken as RuntimeException at the call site, so the compiler requires no throws
		// clause, while the cast is erased at runtime and the original throwable is thrown
		// unchanged.
		throw (T) thrown;
	}
}
