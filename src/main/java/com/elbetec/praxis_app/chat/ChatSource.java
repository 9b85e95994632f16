/*
 * Keeps the locally stored chat messages in step with the practice server. loadAll reads the rows
 * from the database, and reloadRX fetches chats.xml and inserts or updates one row per returned
 * entry. syncRX posts every row whose id is still 0 and rewrites it with what the server returns,
 * while markReadRemotelyRX reports one message as read and then sets its local flag. The
 * reloadRemotely, sync and markReadRemotely wrappers subscribe to those chains and hand each
 * subscription to MyApplication.instance.disposables. sync shares the static syncActive and
 * retrySyncRequired flags, so a call made during a run leads to one more run after it ends.
 */
package com.elbetec.praxis_app.chat;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.b_2;
import de.elbetec.libs.common.c_2;
import de.elbetec.libs.common.h.d_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.e0;
import okhttp3.f0;

public class ChatSource {
    private static final String TAG = "chat:";
    /**
     * Set when sync() is called while a run is active; however many calls arrive meanwhile, the
     * finishing run clears it and starts only one new sync().
     */
    private static boolean retrySyncRequired = false;
    /**
     * Cleared in the completion callback and in the error callback of sync().
     */
    private static boolean syncActive = false;

    public ChatSource() {
        Log.d(TAG, "chat initialized");
    }

    /**
     * The session is cleared after the DAO query so it keeps no cached Chat objects; any exception
     * is caught and ignored, so the caller gets no signal either way.
     */
    public void clean() {
        Log.d(TAG, "deleting all chat messages from database");
        try {
            DBHolder dbHolder = DBHolder.getInstance();
            DaoSession session = dbHolder.getDefSession();
            session.getChatDao().queryBuilder().f().d();
            session.clear();
        } catch (final Exception e) {
        }
    }

    /**
     * If anything throws, the empty list created here is returned instead, so this method never
     * returns null from its catch path.
     */
    public List<Chat> loadAll() {
        Log.d(TAG, "in load All (Chat)");
        List<Chat> chats = new ArrayList<>();

        try {
            DBHolder dbHolder = DBHolder.getInstance();
            DaoSession session = dbHolder.getDefSession();
            return session.getChatDao().queryBuilder().q(ChatDao.Properties.Date).o();
        }
        catch (final Exception e) {
            return chats;
        }
    }

    /**
     * Only a non-empty newItems list raises the "new_chat_messages" event; a reload that merely
     * updated existing rows stays silent, and errors are only logged.
     */
    public static void reloadRemotely(final boolean all) {
        final e.a.a.b.d_2<c_2> observable = reloadRX(all);
        e.a.a.c.c_2 disposable = observable
                .O(e.a.a.h.a_2.b())
                .M(result -> {
                    Log.d(TAG, "got message");

                    Object newItemsData = result.a("newItems");
                    // The value is checked with instanceof before the unchecked cast, so a missing
                    // key or any value other than an ArrayList just skips the event.
                    if (newItemsData instanceof ArrayList) {
                        ArrayList<Chat> newItems = ((ArrayList<Chat>)newItemsData);
                        if (newItems.size() > 0) {
                            Log.d(TAG, "got new items, firing in-app event");

                            b_2.b().c(AppMessageService.class).post(
                                new AppMessageEvent("new_chat_messages")
                                    .type("chat")
                            );
                        }
                    }
                },
                error -> {
                    Log.d(TAG, "got error:" + error.getMessage());
                },
                () -> {
                    Log.d(TAG, "completed");
                });
        // Registering the subscription with the application's disposables keeps it held there
        // after this method returns.
        MyApplication.instance.disposables.c(disposable);
    }
    /**
     * Builds the download chain: it takes the account from AccountSource's subject and fails
     * before any request if that account is not ready or there is no network. It then requests
     * chats.xml with patient id, token, encrypted=true and the all flag, and merges each XML entry
     * into the database. The final result holds "account", "response", "newItems" and
     * "updatedItems".
     */
    public static e.a.a.b.d_2<c_2> reloadRX(final boolean all) {
        return b_2.b().c(AccountSource.class).getSubject()
                .S(1)
                .B(lastAccount -> {
                    // The RuntimeException means no request is sent for an account whose isReady
                    // is false; reloadRemotely only logs the message.
                    if (!lastAccount.isReady) {
                        throw new RuntimeException("account is not ready");
                    }
                    return lastAccount;
                })
                .q( lastAccount ->
                    b_2.b().c(d_2.class).f()
                            .B( lastState -> {
                                // When lastState.a() returns false the chain fails with
                                // "no_internet" and the account goes no further.
                                if (!lastState.a()) {
                                    throw new RuntimeException("no_internet");
                                }
                                return lastAccount;
                            })
                )
                .B(lastAccount -> {
                    // Credentials come from AccountInfo, not from lastAccount; lastAccount is only
                    // carried in the result for the author comparison further down.
                    UserCredentials credentials = AccountInfo.getInstance().getCredentials();

                    HttpQueryBuilder parameters = new HttpQueryBuilder()
                            .param("chat[patient_id]", credentials.getUserId())
                            .param("patient[token]", credentials.getToken())
                            .param("encrypted", "true")
                            .param("all", all ? "true" : "false");
                    e0 response = NetworkManager.createRequest()
                            .auth("chat")
                            .method("get")
                            .praxisUrl("chats.xml")
                            .parameters(parameters)
                            .performSync();


                    // The result object carries the account and the response into the next lambda,
                    // which needs both.
                    final c_2 result = new c_2("ok", c_2.a_2.WAIT);
                    result.c("account", lastAccount);
                    result.c("response", response);

                    return result;
                })
                .B(result -> {
                    e0 response = (e0)result.b("response");
                    Account lastAccount = (Account)result.b("account");

                    // Codes up to 200 pass this check; any higher code fails the reload with the
                    // text from response.X().
                    if (response.q() > 200) {
                        throw new RuntimeException(response.X());
                    }

                    f0 responseData = response.a();
                    if (responseData == null) {
                        throw new RuntimeException("empty server response");
                    }
                    // The body is read as UTF-8 XML; a null parse result or an error found by
                    // XMLHelper.responseError aborts before the database is touched.
                    de.elbetec.libs.common.j.a_2 xmlDoc = de.elbetec.libs.common.j.a_2.m(responseData.a(), "UTF-8");
                    if (xmlDoc == null) {
                        throw new RuntimeException("cannot parse server response");
                    }

                    XMLHelper.XmlException error = XMLHelper.responseError(xmlDoc);
                    if (error != null) {
                        throw error;
                    }


                    org.greenrobot.greendao.a_2<Chat, Long> chatDao = DBHolder.getInstance().getDefSession().getChatDao();
                    ArrayList<Chat> newItems = new ArrayList<>();
                    ArrayList<Chat> updatedItems = new ArrayList<>();
                    // Each child element is matched to a row by id: a stored row is reused and
                    // counted as updated, otherwise a new Chat with that id is inserted first and
                    // counted as new. Either way its fields are overwritten below and saved. For
                    // example, a response with ids 5 and 9 where only 5 is stored yields one
                    // updated and one new item.
                    for (de.elbetec.libs.common.j.a_2 chat : xmlDoc.g()) {
                        // A non-numeric id makes Long.parseLong throw NumberFormatException, which
                        // fails the whole reload after earlier entries were already saved.
                        Long id = Long.parseLong(chat.j("id"));
                        List<Chat> existingItems = chatDao
                                .queryBuilder()
                                .u(ChatDao.Properties.Id.a(id))
                                .n(1)
                                .o();

                        Chat item;
                        if (existingItems != null && existingItems.size() > 0) {
                            item = existingItems.get(0);
                            updatedItems.add(item);
                        }
                        else {
                            item = new Chat();
                            item.id = id;

                            chatDao.insert(item);
                            newItems.add(item);
                        }

                        item.text = StringHelper.unescapeEntities(item.text = chat.j("content"));
                        item.date = DateHelper.parse(chat.j("created_at"), "yyyy-MM-dd HH:mm:ss z");
                        // Any non-empty read_at marks the message read (1); an empty value marks
                        // it unread (0).
                        item.isRead = chat.j("read_at").isEmpty() ? 0 : 1;

                        String author = chat.j("author");
                        // An author equal to the account's userId marks the patient's own message
                        // (isDoctor 0); any other author is stored as a doctor message with
                        // doctorID set to that author.
                        if (author.equals(lastAccount.userId)) {
                            item.isDoctor = 0;
                        }
                        else {
                            item.isDoctor = 1;
                            item.doctorID = author;
                        }
                        item.attachment_name = chat.j("filename");
                        item.attachment = chat.j("filepath");

                        // Every entry received from the server is stored as delivered.
                        item.isDelivered = 1;

                        chatDao.save(item);
                    }

                    result.c("updatedItems", updatedItems);
                    result.c("newItems", newItems);
                    return result;
                });
    }

    /**
     * Pairs the chat with the last ready account from AccountSource and sends a put to
     * chats/<id>.xml with the read time. Only in the lambda that combines the request's result
     * with the original one is isRead set to 1 and the row saved. The emitted value is the
     * original result holding "chat" and "account", not the request's result.
     */
    public e.a.a.b.d_2<c_2> markReadRemotelyRX(final Chat chat) {
        return e.a.a.b.d_2
                .A(
                        new c_2("start", c_2.a_2.WAIT)
                                .c("chat", chat)
                )
                .e0(
                        b_2.b().c(AccountSource.class).getLastReadyAccount(),
                        (resultItem, account) -> resultItem.c("account", account)
                )
                .q( result -> {
                    Account account = (Account)result.b("account");
                    Chat currentItem = (Chat)result.b("chat");

                            // The read time is the current moment formatted with the pattern
                            // dd.MM.yyy HH:mm, in the Europe/Berlin zone and DateHelper's
                            // en_US_POSIX locale.
                            String date = DateHelper.format(
                                    new Date(),
                                    "dd.MM.yyy HH:mm",
                                    DateHelper.locale_en_US_POSIX,
                                    TimeZone.getTimeZone("Europe/Berlin")
                            );

                            HttpQueryBuilder parameters = new HttpQueryBuilder()
                            .param("[chat]patient_id", account.userId)
                            .param("[chat]read_at", date)
                            .param("patient[token]", account.token);
                            // The path embeds the message's local id, which reloadRX and syncRX
                            // set from the server's id field.
                            return NetworkManager.performSyncRequest("chats/" + currentItem.id + ".xml", "chat", "put", parameters)
                                    .e0(
                                            e.a.a.b.d_2.A(result),
                                            (requestResult, oldResult) -> {
                                                // the server accepted the request, mark the item read locally
                                                Chat readItem = (Chat)oldResult.b("chat");
                                                readItem.isRead = 1;
                                                DBHolder.getInstance().getDefSession().getChatDao().save(readItem);
                                                return oldResult;
                                            }
                                );
                } );
    }

    /**
     * Both callbacks are empty, so a failed read request is neither logged nor retried and leaves
     * the row unchanged.
     */
    public void markReadRemotely(final Chat chat) {
        final e.a.a.b.d_2<c_2> observable = markReadRemotelyRX(chat);
        e.a.a.c.c_2 disposable = observable
                .O(e.a.a.h.a_2.b())
                .F(e.a.a.h.a_2.b())
                .M(
                    (result) -> {},
                    (final Throwable error) -> {},
                    () -> {
                    });
        MyApplication.instance.disposables.c(disposable);
    }

    /**
     * Uploads pending messages through syncRX unless a run is already active, in which case it
     * only flags a retry. A non-empty "chats" list with SUCCESS status posts a "chats_uploaded"
     * event.
     */
    public static void sync() {
        if (syncActive) {
            retrySyncRequired = true;
            Log.d(TAG, "sync is busy, scheduling re-update");
            return;
        }

        // The flag is set before subscribing and cleared only in the error and completion
        // callbacks below.
        syncActive = true;
        final e.a.a.b.d_2<c_2> observable = syncRX();
        e.a.a.c.c_2 disposable = observable
                .O(e.a.a.h.a_2.b())
                .M(
                    (result) -> {
                        Log.d(TAG, "got message: " + result.a);

                        List chats = (List) result.a("chats");
                        if (chats.size() > 0 && result.b == c_2.a_2.SUCCESS) {
                            b_2.b().c(AppMessageService.class).post(
                                new AppMessageEvent("chats_uploaded")
                                        .type("chat")
                            );
                        }
                    },
                    (final Throwable error) -> {
                        Log.e(TAG, "got error by sync: " + error.getMessage());
                        // syncActive must be cleared before the retry check, or the recursive
                        // sync() would see the old flag, set retrySyncRequired again and return
                        // without uploading.
                        syncActive = false;

                        if (retrySyncRequired) {
                            retrySyncRequired = false;
                            sync();
                        }
                    },
                    () -> {
                        Log.d(TAG, "sync finished");
                        //update is finished
                        syncActive = false;

                        //is update needed again?
                        if (retrySyncRequired) {
                            retrySyncRequired = false;
                            sync();
                        }
                    });
        MyApplication.instance.disposables.c(disposable);
    }

    /**
     * Selects every row whose id equals 0, using a query that also names ChatDao.Properties.Date,
     * and posts each one to chats.xml. All processed rows are then collected into one SUCCESS
     * result under "chats". A row whose upload fails is logged and still collected, keeping id 0
     * so the next sync selects it again.
     */
    private static e.a.a.b.d_2<c_2> syncRX() {
        return  e.a.a.b.d_2
                .A(new c_2("start", c_2.a_2.WAIT))
                .e(
                    (resultItem) -> {
                        return e.a.a.b.d_2.w(
                                DBHolder.getInstance().getDefSession()
                                        .getChatDao()
                                        .queryBuilder()
                                        .u(ChatDao.Properties.Id.a(0L))
                                        .q(ChatDao.Properties.Date)
                                        .o()
                        );
                    })
                .B(chat -> {
                    Log.d(TAG, "uploading chat item:" + chat.text + ", thread: " + Thread.currentThread());
                    UserCredentials credentials = AccountInfo.getInstance().getCredentials();

                    HttpQueryBuilder parameters = new HttpQueryBuilder()
                            .param("[chat]patient_id", credentials.getUserId())
                            .param("chat[token]", credentials.getToken());

                    // The text "pending_file_upload" marks a file message: its attachment path and
                    // name go out as chat[document] and no chat[content] is sent.
                    if (chat.text.equals("pending_file_upload")) {
                        parameters.param("chat[document]", new HttpQueryBuilder.Attachment(chat.attachment, chat.attachment_name));
                    }
                    else {
                        parameters.param("chat[content]", chat.text);
                    }

                    e0 response = NetworkManager.createRequest()
                            .auth("chat")
                            .method("post")
                            .praxisUrl("chats.xml")
                            .parameters(parameters)
                            .performSync();
                    if (response != null) {
                        // When response.W() is true the row is rewritten from the reply and saved;
                        // with the server's non-zero id it no longer matches the id 0 query. Here
                        // the time comes from created-at with a T in its pattern, while reloadRX
                        // reads created_at with a space.
                        if (response.W()) {
                            de.elbetec.libs.common.j.a_2 xmlDoc = de.elbetec.libs.common.j.a_2.m(response.a().a(), "UTF-8");
                            if (xmlDoc != null) {
                                Log.d(TAG, "got chat upload response: " + xmlDoc.toString());
                                chat.id = Long.parseLong(xmlDoc.j("id"));
                                chat.text = StringHelper.unescapeEntities(chat.text = xmlDoc.j("content"));
                                chat.date = DateHelper.parse(xmlDoc.j("created-at"), "yyyy-MM-dd'T'HH:mm:ssz");
                                chat.isRead = xmlDoc.j("read-at").isEmpty() ? 0 : 1;
                                chat.isDelivered = 1;
                                chat.isDoctor = 0;
                                chat.attachment_name = xmlDoc.j("filename");
                                chat.attachment = xmlDoc.j("filepath");

                                DBHolder.getInstance().getDefSession().getChatDao().save(chat);
                            }
                        } else {
                            Log.e(TAG, "error by request: code " + response.q()  + " message: " + response.X());
                        }
                    }
                    else {
                        Log.e(ChatSource.TAG, "response is null, unknown error");
                    }

                    return chat;
                })
                .Z()
                .g()
                .B( chatList -> {
                    // chatList holds every row handled above, uploaded or not, so this size counts
                    // attempts rather than successful uploads.
                    Log.d(TAG, "chat upload is finished, items uploaded: " + chatList.size());
                    return new c_2("ok", c_2.a_2.SUCCESS)
                            .c("chats", chatList);
                });
    }
}
