/*
 * Keeps a local greenDAO message table in step with the backend notifications endpoint and
 * publishes changes on a shared PublishSubject. reloadRemotelyRX waits for a ready account and a
 * reachability status. It pushes locally pending deletions through syncDeletedMessagesRX and
 * deleteMessageRX, then GETs the notification list, which parseResponsePullparserRX turns into
 * saved Message rows and MessageEvents. Per-message actions (confirm, mark received, mark read,
 * delete) each send a PUT to the notification's URL with a different "property" header, and most
 * update a local flag on success. The constructor wires a key-invalidation listener that wipes the
 * table and starts a new reload through forceReloadRemotely, which allows only one reload
 * subscription at a time.
 */
package com.elbetec.praxis_app.messages;

import common.ActionContext;
import common.ActionContext.ResultStatus;
import common.ServiceLocator;
import common.Strings;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import xml.XmlResponse;

import network.ReachabilityService;
import network.RequestHeaders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class MessageSource {
    private static final String TAG = "MessageSource";
    /**
     * Holds the subscription of the latest forceReloadRemotely run, so that a new call can dispose
     * a run that has not finished yet.
     */
    private Disposable reloadDisposable;
    /**
     * Shared by every parse run; a PublishSubject replays nothing, so subscribers only see
     * MessageEvents emitted after they subscribe.
     */
    private PublishSubject<MessageEvent> subject = PublishSubject.create();

    public PublishSubject<MessageEvent> getSubject() {
        return subject;
    }

    /**
     * Payload of the subject: within this class, type is "new" with the rows first inserted in a
     * batch, or "updated" with an empty list when the last batch inserted none.
     */
    public static class MessageEvent {
        public List<Message> messages;
        public String type;
        public MessageEvent(List<Message> messages, String type) {
            this.messages = messages;
            this.type = type;
        }
    }

    public MessageSource () {
        Log.d(TAG, "MessageSource initialized");
        // The subscription is added to the application-wide disposables rather than kept here, so
        // it lives as long as those disposables, not as long as this object.
        Disposable d = ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
            .filter(appMessageEvent -> appMessageEvent.message.equals("pa_key_invalidated"))
            .observeOn(Schedulers.io())
            .doOnNext(appMessageEvent -> {
                // The wipe runs before the reload on the io scheduler, so the refetch writes into
                // an empty table instead of merging with rows that are being cleared.
                clean();
                // false requests a non-"all" reload; the reload runs in its own subscription held
                // by reloadDisposable.
                forceReloadRemotely(false);
            })
            .subscribe(appMessageEvent -> {
                // Reached only after clean and the reload start in doOnNext have run for the same
                // event.
                Log.e(TAG, "Received key invalidation event. Wiping all local message data.");
            });
        MyApplication.instance.disposables.add(d);
    }

    /**
     * Deletes every message row, including ones flagged isDeleted that were not yet synced to the
     * server.
     */
    public void clean() {
        Log.d(TAG, "deleting all messages from database");

        try {
            // Entities already loaded in memory are not detached; any exception is swallowed, so a
            // failed delete leaves the table as it was without notice.
            DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {}
    }

    /**
     * Sends the "confirmed" property for one message and, on success, marks it confirmed locally.
     * A new request is made for every ready account that getLastReadyAccount emits, and errors
     * from the networking call reach the caller unchanged.
     */
    public Observable<ActionContext> confirmRemotely(Message message, String confirmText) {
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .map(a -> new ActionContext("confirm_notif", ActionContext.ResultStatus.WAIT))
                .flatMap(context -> {
                    RequestHeaders data = new RequestHeaders()
                            .addHeader("property", "confirmed");

                    // kid_id is sent only for a non-empty patient id; a message with patient_id ""
                    // gets just the property header and, if given, confirm_text.
                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        data.addHeader("kid_id", message.patient_id);
                    }

                    if (confirmText != null && !confirmText.isEmpty()) {
                        data.addHeader("confirm_text", confirmText);
                    }

                    // The networking service reads the headers from the "request" key of the
                    // context.
                    context.put("request", data.getHeaders());

                    return ServiceLocator.getInstance().get(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id, "new_access_token", context);
                })
                .doOnNext(context -> {
                    // The code comes back as a boxed Integer, so a null check guards the range
                    // test; with code 204 the status becomes SUCCESS, with 404 it keeps whatever
                    // the request set.
                    Integer code = context.get("code");
                    // Any 2xx code counts as success. Other codes, or none, leave whatever status
                    // the networking call set.
                    if (code != null && code >= 200 && code <= 299) {
                        context.status = ResultStatus.SUCCESS;
                    }

                    // Only a SUCCESS context flips isConfirmed and saves the row, so a failed
                    // confirm leaves the local flag untouched.
                    if (context.status == ResultStatus.SUCCESS) {
                        message.isConfirmed = true;
                        DBHolder.getInstance().getDefSession().getMessageDao().save(message);
                    }
                });
    }

    /**
     * Tries to delete one message on the server and falls back to flagging it deleted locally. The
     * stream never ends in an error: onErrorReturn turns any failure into a local isDeleted save
     * and the value "ok #2", while a server delete removes the row and emits "ok".
     */
    public Observable<String> deleteMessageRX(Message message) {
        // Waits for the first account with isReady and takes only that one, so the delete is
        // attempted once per subscription.
        return ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                .filter(a -> a.isReady)
                .take(1)
                .map(a -> {
                    RequestHeaders data = new RequestHeaders()
                            .addHeader("property", "cancel");

                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        data.addHeader("kid_id", message.patient_id);
                    }

                    return data;
                })
                .flatMap(data -> {
                    Log.d(TAG, "rx: got account by delete message");
                    // Only the first reachability status is used; a disconnected status throws,
                    // which ends in the onErrorReturn fallback below.
                    return ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus()
                            .take(1)
                            .map(reach -> {
                                Log.d(TAG, "got reachability: "+reach.isConnected());
                                if (!reach.isConnected()) {
                                    Log.e(TAG, "no internet by delete message, emitting error");
                                    throw new RuntimeException(Strings.get("error_no_internet_connection"));
                                }
                                return data;
                            });
                })
                .flatMap(data -> {
                    Log.d(TAG, "rx: starting delete message network request");
                    // ActionContext is built with no explicit status; the checks below set it to
                    // SUCCESS on a 2xx code.
                    ActionContext ctx = new ActionContext("delete_notification")
                            .put("request", data.getHeaders());

                    return ServiceLocator.getInstance().get(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id, "new_access_token", ctx);
                })
                .map(context -> {
                    int code = (int) context.get("code");
                    if (code >= 200 && code <= 299) {
                        context.status = ResultStatus.SUCCESS;
                    }

                    // Only ResultStatus.ERROR stops the local delete; any other status reaching
                    // this point removes the row from the table.
                    if (context.status == ResultStatus.ERROR) {
                        throw new RuntimeException(context.message);
                    }

                    DBHolder.getInstance().getDefSession().getMessageDao().delete(message);
                    return "ok";
                })
                .onErrorReturn(err -> {
                    // Flagging isDeleted hides the message from loadAll at once and puts it on the
                    // list syncDeletedMessagesRX retries at the next reload.
                    Log.d(TAG, "got error by trying to delete message, mark message as deleted in db: " + err.getMessage());
                    message.isDeleted = true;
                    DBHolder.getInstance().getDefSession().getMessageDao().save(message);
                    return "ok #2";
                });
    }

    /**
     * Starts a reload subscription owned by this object. A second call while a run is active logs
     * a "busy" event and disposes the earlier run, so only the newest run keeps going.
     */
    public void forceReloadRemotely(final boolean all) {
        if (reloadDisposable != null && !reloadDisposable.isDisposed()) {
            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_msg_force_remote", "message", "busy");
            reloadDisposable.dispose();
        }

        // The result of each emission is only logged; callers get no value back from this method.
        reloadDisposable = reloadRemotelyRX(all)
                .subscribe(
                        result -> Log.d(TAG, "result in force reload: " + result),
                        error -> {
                            String errMsg = "";
                            if (error != null) {
                                String message = ((Throwable) error).getMessage();
                                if (message != null) {
                                    errMsg = message;
                                }
                                // A failed "all" reload starts one more reload with all=false;
                                // that retry passes false, so a failing retry does not start
                                // another.
                                if(all) {
                                    forceReloadRemotely(false);
                                }
                            }

                            // Logged for every error, with an empty message when the throwable or
                            // its message is null.
                            ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_msg_force_remote", "message", errMsg);
                            Log.e(TAG, "error in force reload: " + errMsg);
                        },
                        () -> Log.d(TAG, "finished in force reload")
                );
    }

    /**
     * Returns the rows not flagged isDeleted, newest date first, ties broken by higher message_id
     * first. Any query exception gives an empty list, so an empty result can mean either no
     * messages or a failed read.
     */
    public List<Message> loadAll() {
        try {
            return DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .orderDesc(MessageDao.Properties.Date, MessageDao.Properties.Message_id)
                    .list();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Sends the "pushed" property for one message, once per ready account emitted. The networking
     * context is returned as is: no status check and no local change are made here.
     */
    public Observable<ActionContext> markAsReceivedRX(Message message) {
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .map(a -> new ActionContext("mark_notif_as_received", ActionContext.ResultStatus.WAIT))
                .flatMap(context -> {
                    RequestHeaders data = new RequestHeaders()
                            .addHeader("property", "pushed");

                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        data.addHeader("kid_id", message.patient_id);
                    }

                    context.put("request", data.getHeaders());

                    return ServiceLocator.getInstance().get(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id, "new_access_token", context);
                });
    }

    /**
     * Sends the "read" property and, unless the status is ERROR, sets isRead locally. Without
     * take(1), every further ready emission from the account subject sends another request while
     * the caller stays subscribed.
     */
    public Observable<ActionContext> markReadRX(Message message) {
        // Switching to the io scheduler first keeps the network call and the database save off the
        // thread that emits account events.
        return ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                .observeOn(Schedulers.io())
                .filter(a -> a.isReady)
                .flatMap(a -> {
                    RequestHeaders data = new RequestHeaders()
                            .addHeader("property", "read");

                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        data.addHeader("kid_id", message.patient_id);
                    }

                    ActionContext ctx = new ActionContext("delete_notification")
                            .put("request", data.getHeaders());

                    return ServiceLocator.getInstance().get(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id, "new_access_token", ctx);
                })
                .flatMap(context -> {
                    // A 2xx code marks the context SUCCESS; the cast unboxes the value, so a
                    // context without a code fails here.
                    int code = (int) context.get("code");
                    if (code >= 200 && code <= 299) {
                        context.status = ResultStatus.SUCCESS;
                    }

                    // Unlike deleteMessageRX, an ERROR status is passed on to the caller as an
                    // error and the local flag is not set.
                    if (context.status == ResultStatus.ERROR) {
                        return Observable.error(new RuntimeException(context.message));
                    }

                    message.isRead = true;
                    DBHolder.getInstance().getDefSession().getMessageDao().save(message);
                    // Callers receive a fresh "ok" context rather than the networking context.
                    return Observable.just(new ActionContext("ok", ActionContext.ResultStatus.SUCCESS));
                });
    }

    /**
     * Reloads the message list from the server, emitting "ook" for each reload that gets past the
     * connectivity check. Order: ready account plus reachability, then pending deletions, then the
     * GET, then parsing and saving, then a count comparison.
     */
    public Observable<String> reloadRemotelyRX(final boolean all) {
        Log.d(TAG, "rx: performing reload messages... all? " + all);

        // withLatestFrom drops any account emitted before the reachability status arrives, and
        // take(1) keeps only the first status, so all later accounts pair with that same status.
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .withLatestFrom(ServiceLocator.getInstance().get(ReachabilityService.class).observeStatus().take(1),
                        (account, reach) -> {
                            // The account is stored in the context so the fetch step can read it
                            // back after the deletion sync.
                            ActionContext ctx = new ActionContext("", ActionContext.ResultStatus.SUCCESS)
                                    .put("account", account);

                            // A disconnected status does not fail the stream: the ERROR context is
                            // filtered out by the next step.
                            if (!reach.isConnected()) {
                                ctx.status = ResultStatus.ERROR;
                                ctx.message = Strings.get("error_no_internet_connection");
                            }

                            return ctx;
                        })
                .flatMap(context -> {
                    // Pending local deletions are sent before the fetch; the context is passed on
                    // once the sync emits its result.
                    if (context.status == ResultStatus.SUCCESS) {
                        Log.d(TAG, "rx: got account by reload messages, networking works too");
                        return syncDeletedMessagesRX("unknown").map(r -> {
                            Log.d(TAG, "sync deleted finished, result: " + r);
                            return context;
                        });
                    } else {
                        // Without connectivity the stream completes for this account with no value
                        // and no error.
                        return Observable.empty();
                    }
                })
                .flatMap(context -> {
                    String userId = ((Account) context.get("account")).userId;
                    // The "all" header carries the flag as the strings "true" or "false".
                    context.put("request", new RequestHeaders()
                        .addHeader("all", all ? "true" : "false").getHeaders());

                    Log.d(TAG, "rx: starting fetch messages network request");

                    // The timeout after this call raises a TimeoutException if no item reaches it
                    // within 30 seconds of subscribing or of the previous item, which includes the
                    // time spent waiting for an account and the deletion sync.
                    return ServiceLocator.getInstance().get(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("GET", "patient_api/v2/notifications", "new_access_token", context);
                })
                .timeout(30, TimeUnit.SECONDS)
                .flatMap(context -> {
                    // Parsing gets its own 30-second limit; a non-SUCCESS fetch yields -1 instead
                    // of an error.
                    if (context.status == ActionContext.ResultStatus.SUCCESS) {
                        return parseResponsePullparserRX((XmlResponse) context.get("xml"))
                                .timeout(30, TimeUnit.SECONDS);
                    }
                    return Observable.just(-1);
                })
                .map(total -> {
                    // -1 marks a failed fetch and gives false; otherwise the server total is
                    // compared with the number of non-deleted local rows, e.g. 120 from the server
                    // against 118 locally gives true.
                    if (total < 0) {
                        return false;
                    }
                    Log.d(TAG, "rx: got server quantity: " + total);
                    long local = DBHolder.getInstance().getDefSession().getMessageDao()
                            .queryBuilder()
                            .where(MessageDao.Properties.IsDeleted.eq(false))
                            .count();

                    Log.d(TAG, "rx: local quantity: " + local);

                    if (total != local) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .flatMap(b -> {
                    // Whatever the comparison gave, each emission ends as the fixed string "ook".
                    return Observable.just("ook");
                });
    }

    /**
     * Parses one notifications response, saves the messages in batches and returns the server's
     * "total" attribute. A null response or an error reported by XMLHelper is logged and thrown,
     * failing the stream; a missing or non-numeric total just returns 0.
     */
    private Observable<Integer> parseResponsePullparserRX(final XmlResponse xmlResponse) {
        // Observable.just does not accept null, so the response is wrapped in an Optional and
        // unwrapped inside map.
        return Observable.just(Optional.ofNullable(xmlResponse))
            .map(o -> {
                XmlResponse xml = o.orElse(null);
                int total = 0;
                Throwable commonError = null;

                // Keys of the form "id:patient" already handled in this response; the set is new
                // for every parse, so duplicates are only dropped within one response.
                Set<String> processed = new HashSet<>();
                List<Message> singleIterationMessages = new ArrayList<>();
                org.greenrobot.greendao.AbstractDao messageDao = DBHolder.getInstance().getDefSession().getMessageDao();

                if (xml != null) {
                    // responseError returns the error the response carries, or null; when it is
                    // non-null no rows are read and the error is thrown below.
                    if ((commonError = XMLHelper.responseError(xml)) == null) {
                        try {
                            total = Integer.parseInt(xml.getAttribute("total"));
                        } catch (NumberFormatException e) {
                        }

                        // Each "notification" child becomes one Message. A child is skipped when
                        // its id is missing or not a long; a missing kid element leaves patient_id
                        // null.
                        List<XmlResponse> xmlItems = xml.getChildren("notification");

                        for (XmlResponse el : xmlItems) {
                            Message m = new Message();

                            try {
                                XmlResponse id = el.getChild("id");
                                if (id != null) {
                                    m.message_id = Long.parseLong(id.text);
                                } else {
                                    Log.e(TAG, "message skipped as it has no id Node");
                                    continue;
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "message skipped as cannot parse id");
                                continue;
                            }

                            XmlResponse kidElement = el.getChild("kid");

                            if (kidElement != null) {
                                XmlResponse patientId = kidElement.getChild("kid_id");
                                if (patientId != null) {
                                    m.patient_id = patientId.text;
                                }
                            }

                            // With no patient the key reads like "42:null", so the same id with
                            // and without a patient counts as two different messages.
                            final String index = m.message_id + ":" + m.patient_id;

                            if (processed.contains(index)) {
                                // message already added locally, skip
                                continue;
                            } else {
                                processed.add(index);
                            }

                            // The stored row is looked up by id and patient, using isNull for a
                            // null patient so that it matches rows without one; a match is reused,
                            // so save updates it instead of inserting a copy.
                            Message message = (Message) messageDao.queryBuilder()
                                    .where(MessageDao.Properties.Message_id.eq(m.message_id),
                                            m.patient_id == null ? MessageDao.Properties.Patient_id.isNull() : MessageDao.Properties.Patient_id.eq(m.patient_id))
                                    .limit(1)
                                    .unique();

                            // Fields whose element is absent keep the values of the stored row, or
                            // stay unset on a new Message.
                            if (message != null) {
                                m = message;
                            }

                            XmlResponse subjectElement = el.getChild("name");
                            if (subjectElement != null) {
                                String subject = subjectElement.text;
                                // The title is stored encrypted only when a key exists and the
                                // text is non-empty; without a key, or if encryption throws, the
                                // plain text is stored.
                                SecretKey k = ChatAndroidKeystore.getKey();
                                if (k != null && subject != null && !subject.isEmpty()) {
                                    try {
                                        subject = ChatAndroidKeystore.encrypt(subject, k);
                                    } catch (Exception e) {
                                        Log.e(TAG, "cannot locally encrypt message title");
                                    }
                                }
                                m.name = subject;
                            }

                            XmlResponse doctorElement = el.getChild("employee");
                            if (doctorElement != null) {
                                m.doctor_id = doctorElement.text;
                            } else {
                                // Without an "employee" element the doctor id comes from the last
                                // known account's doctor.
                                m.doctor_id = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.doctor.userID;
                            }

                            XmlResponse contentElement = el.getChild("content");
                            if (contentElement != null) {
                                String msgContent = contentElement.text;

                                if (msgContent != null) {
                                    // The literal "&#13;" sequences are removed before encryption,
                                    // so the stored content never contains them.
                                    msgContent = msgContent.replace("&#13;", "");
                                    SecretKey k = ChatAndroidKeystore.getKey();
                                    if (k != null && !msgContent.isEmpty()) {
                                        try {
                                            msgContent = ChatAndroidKeystore.encrypt(msgContent, k);
                                        } catch (Exception e) {
                                            Log.e(TAG, "cannot locally encrypt message title");
                                        }
                                    }
                                    m.content = msgContent;
                                }
                            }

                            XmlResponse typeElement = el.getChild("notification_type");
                            if (typeElement != null) {
                                m.type = typeElement.text;
                            }

                            // Read, confirmable and confirmed count as true only for the exact
                            // texts "1" or "true"; any other text gives false.
                            XmlResponse readElement = el.getChild("read");
                            if (readElement != null) {
                                m.isRead = readElement.text.equals("1") || readElement.text.equals("true");
                            }

                            // confirmed and confirm_text are only read when the message is
                            // confirmable; otherwise the stored confirm fields are left as they
                            // were.
                            XmlResponse confirmableElement = el.getChild("confirmable");
                            if (confirmableElement != null && (confirmableElement.text.equals("1") || confirmableElement.text.equals("true"))) {
                                m.isConfirmable = true;

                                XmlResponse confirmedElement = el.getChild("confirmed");
                                if (confirmedElement != null) {
                                    m.isConfirmed = confirmedElement.text.equals("1") || confirmedElement.text.equals("true");
                                }

                                XmlResponse confirmTextElement = el.getChild("confirm_text");
                                if (confirmTextElement != null) {
                                    m.confirmText = confirmTextElement.text;
                                }
                            }

                            XmlResponse attachmentsElement = el.getChild("attachments");
                            if (attachmentsElement != null) {
                                // The whole attachments element is stored as its string form,
                                // encrypted when a key exists, and only if it contains at least
                                // one "<attachment>" tag.
                                String a = attachmentsElement.toString();
                                if (a.contains("<attachment>")) {
                                    SecretKey k = ChatAndroidKeystore.getKey();
                                    if (k != null) {
                                        try {
                                            a = ChatAndroidKeystore.encrypt(a, k);
                                        } catch (Exception e) {
                                            Log.e(TAG, "cannot locally encrypt attachments");
                                        }
                                    }
                                    m.rawAttachments = a;
                                }
                            }

                            XmlResponse sentAtElement = el.getChild("sent_at");
                            if (sentAtElement != null) {
                                // sent_at is read with the pattern "dd.MM.yyyy HH:mm" in the
                                // Berlin time zone using a POSIX US locale.
                                m.date = DateHelper.parse(sentAtElement.text, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
                            }

                            if (kidElement != null) {
                                XmlResponse lastName = kidElement.getChild("kid_last_name");
                                XmlResponse firstName = kidElement.getChild("kid_first_name");

                                // patientName is set only when both name parts exist; trim removes
                                // the separator space if one part is empty.
                                if (firstName != null && lastName != null) {
                                    m.patientName = (firstName.text + " " + lastName.text).trim();
                                }
                            }

                            // start is assigned before the id is parsed, so an unparsable
                            // appointment id still keeps the start text and only drops the id.
                            XmlResponse appointmentElement = el.getChild("appointment");
                            if (appointmentElement != null) {
                                try {
                                    XmlResponse start = appointmentElement.getChild("start");
                                    if (start != null) {
                                        m.appointment_date = start.text;
                                    }
                                    XmlResponse id = appointmentElement.getChild("id");
                                    if (id != null) {
                                        m.appointment_id = Long.parseLong(id.text);
                                    }
                                } catch (NumberFormatException e) {
                                    // cannot parse appointment data
                                }
                            }

                            // Batching: with 250 notifications, batches of 101 are saved when the
                            // 101st and 202nd items are added, and the last 48 are saved after the
                            // loop.
                            singleIterationMessages.add(m);

                            // store collected messages in batches once more than 100 are pending
                            if (singleIterationMessages.size() > 100) {
                                List<Message> newMessages = new ArrayList<>();

                                org.greenrobot.greendao.database.Database db = messageDao.getDatabase();
                                // Each batch is one transaction, so a failing save rolls back only
                                // that batch; batches committed earlier stay in the table.
                                db.beginTransaction();
                                try {
                                    for (Message msg : singleIterationMessages) {
                                        // check if it is new message
                                        if (msg.uid == null || msg.uid == 0) {
                                            newMessages.add(msg);
                                        }
                                        messageDao.save(msg);
                                    }
                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    Log.e(TAG, "cannot insert or update message: " + e.getMessage());
                                    // The exception is rethrown after logging, so it ends this
                                    // parse with an error and skips the events not yet emitted.
                                    throw e;
                                } finally {
                                    db.endTransaction();
                                }

                                Log.d(TAG, "processed: " + singleIterationMessages.size() + " messages, new: " + newMessages.size());

                                // The list is replaced, not cleared, because the saved messages
                                // may still be referenced by the event emitted next.
                                singleIterationMessages = new ArrayList<>();

                                // A batch without inserted rows emits no event at this point.
                                if (newMessages.size() > 0) {
                                    subject.onNext(new MessageEvent(newMessages, "new"));
                                }
                            }
                        }

                        List<Message> newMessages = new ArrayList<>();
                        // Saves whatever is left after the last full batch, in its own
                        // transaction.
                        if (singleIterationMessages.size() > 0) {
                            org.greenrobot.greendao.database.Database db = messageDao.getDatabase();
                            db.beginTransaction();

                            try {
                                for (Message m : singleIterationMessages) {
                                    // check if it is new message
                                    if (m.uid == null) {
                                        // A row is counted as new here when its uid was null
                                        // before save assigned one.
                                        newMessages.add(m);
                                    }
                                    messageDao.save(m);
                                }
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                Log.e(TAG, "cannot insert or update message #2: " + e.getMessage());
                                throw e;
                            } finally {
                                db.endTransaction();
                            }
                        }

                        // The closing event is "new" with the last batch's inserted rows, or
                        // "updated" with an empty list; an empty response, or one whose new rows
                        // were all in earlier batches, still gets "updated".
                        if (newMessages.size() > 0) {
                            subject.onNext(new MessageEvent(newMessages, "new"));
                        } else {
                            subject.onNext(new MessageEvent(newMessages, "updated"));
                        }

                        // The count covers only the last batch, not the messages saved in earlier
                        // batches.
                        Log.d(TAG, "finally processed: " + singleIterationMessages.size() + " messages, new: " + newMessages.size());
                    }
                } else {
                    commonError = new RuntimeException("cannot_parse_messages_xml");
                }

                // Both the parser's own error and one reported in the response are logged to the
                // analytics service as "empty" when they carry no message, then thrown.
                if (commonError != null) {
                    String errMsg = "";
                    if (commonError.getMessage() != null) {
                        errMsg = commonError.getMessage();
                    } else {
                        errMsg = "empty";
                    }

                    ServiceLocator.getInstance().get(FirebaseService.class).logEvent("error_by_parse_messages", "message", errMsg);
                    throw commonError;
                }

                // The returned total is the server's attribute, not the number of notifications
                // actually saved.
                return total;
            });
    }

    /**
     * Sends every locally flagged deletion to the server before a reload; previousState is passed
     * through unchanged when nothing is pending. Runs once per ready account emitted, on the io
     * scheduler.
     */
    private Observable<String> syncDeletedMessagesRX(final String previousState) {
        Log.d(TAG, "rx: syncing deleted locally messages. previous state: " + previousState);
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
            .subscribeOn(Schedulers.io())
            .flatMap(account -> {
                List<Message> deleted = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.IsDeleted.eq(true)).list();

                if (deleted.size() == 0) {
                    Log.d(TAG, "nothing to delete");
                    return Observable.just(previousState);
                } else {
                    // Deletions run concurrently through flatMap; since deleteMessageRX never
                    // errors, count always completes once each delete has finished, whether it
                    // reached the server or was flagged again.
                    return Observable.fromIterable(deleted)
                            .flatMap(singleMessage -> {
                                Log.d(TAG, "rx: deleting single message from server: "+singleMessage.message_id+":"+singleMessage.patient_id);
                                return deleteMessageRX(singleMessage);
                            })
                            .count()
                            .toObservable()
                            .map(total -> {
                                // "all_deleted" is emitted even if some deletes failed and stay
                                // flagged for the next sync.
                                Log.d(TAG, "rx: deleted "+total+" elements");
                                return "all_deleted";
                            });
                }
            });
    }
}
