package com.elbetec.praxis_app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Base64;
import java.util.List;

import cipher.Cryptor;
import common.ActionContext;
import common.ServiceLocator;
import crypto.CryptoUtils;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import json.JsonBody;
import storage.PreferenceStore;

/**
 * The user's security key: a random AES-256 key that encrypts what the user keeps on the server,
 * above all the private key of the crypto key pair (see CryptoService). The device keeps it through
 * EncryptedSharedPrefService. The server check tries it on the private key stored there.
 * <p>
 * States: SECRETKEYMISSING (no key on the device), SECRETKEYPRESENT (a key that was never
 * checked), OK / CANNOTDECRYPT / CORRUPT (the check just now: the private key opens with the key /
 * does not open / opens but is no key), OKOLD / CANNOTDECRYPTOLD / CORRUPTOLD (the same, found by
 * an earlier check). When the server holds no private key, any key is OK, and a missing key is
 * made by the check.
 */
public class KeystoreService {
    private static final String TAG = "ks:";
    private static final String KEY = "ks_secure_key";
    private static final String LAST_CHECK = "ks_last_check";

    public enum State {
        OK, OKOLD, SECRETKEYMISSING, SECRETKEYPRESENT, CANNOTDECRYPT, CANNOTDECRYPTOLD, CORRUPT, CORRUPTOLD
    }

    public static class Event {
        public final State state;
        /** True when the key was made just before this event. */
        public final boolean justCreated;
        /** Set once the new key has been shown; the subject replays the event to each new screen. */
        public boolean shown;

        Event(State state, boolean justCreated) {
            this.state = state;
            this.justCreated = justCreated;
        }

        /** The key fits by the last check, however old that is. */
        public boolean canBeUsed() {
            return state == State.OK || state == State.OKOLD;
        }
    }

    /**
     * Null while the device holds no key.
     */
    public byte[] secureKey;
    /**
     * A BehaviorSubject hands each new subscriber the last event, so the load in the constructor
     * supplies the first state.
     */
    private final BehaviorSubject<Event> subject = BehaviorSubject.create();

    public KeystoreService() {
        load();
    }

    /** The current state first, then every change. */
    public Observable<Event> getSubject() {
        return subject;
    }

    /** Starts a server check in the background; the result comes as an event. */
    public void checkStatus() {
        // Failures are only logged. Events from this check are emitted on an io thread.
        checkRemoteStatusRX().subscribeOn(Schedulers.io())
                .subscribe(result -> Log.d(TAG, "status check: " + result), e -> Log.e(TAG, "status check failed: " + e.getMessage()));
    }

    /**
     * Checks the key against the private key on the server and emits "ok" when it fits, otherwise
     * the name of the state found. A failed request ends in an error with its message and code.
     */
    public Observable<String> checkRemoteStatusRX() {
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/private_keys", "new_access_token", new ActionContext("ks_check"))
                .map(this::applyCheck);
    }

    /**
     * Makes a new key in place of the old one. What the server keeps under the old key is lost:
     * the user's public keys are revoked and the local key pair is dropped, so CryptoService makes
     * and uploads a new pair under the new key. Emits "created".
     */
    public Observable<String> createNewKey() {
        CryptoService crypto = ServiceLocator.getInstance().get(CryptoService.class);
        return crypto.getNonrevokedPublicKeys(null)
                .flatMap(result -> {
                    List<Long> ids = result.get("ids");
                    if (ids == null) {
                        throw new Exception(result.message);
                    }
                    // All revocations run, one after another. A failure among them throws only
                    // afterwards, before the key is replaced, so the old key stays while some
                    // public keys may already be revoked.
                    return Observable.fromIterable(ids).concatMap(id -> crypto.revokePublicKey(id, null)).toList().toObservable();
                })
                .map(results -> {
                    for (ActionContext result : results) {
                        if (result.status != ActionContext.ResultStatus.SUCCESS) {
                            throw new Exception(result.message);
                        }
                    }
                    // The local pair is dropped first, so CryptoService makes a new one under the
                    // new key.
                    crypto.clear();
                    store(CryptoUtils.randomBytes(32));
                    PreferenceStore.getPreferences().edit().putString(LAST_CHECK, State.OK.name()).apply();
                    // The event says OKOLD, the same state load gives from the stored OK.
                    // justCreated is set so the new key gets shown.
                    subject.onNext(new Event(State.OKOLD, true));
                    return "created";
                });
    }

    /**
     * Takes a key that the user typed in or scanned (its text, see CryptoUtils.encode) when it opens
     * the private key on the server, or when the server holds none; emits "ok" after the check. A
     * key that does not open it is refused with the error "security_key_import_wrong", and the
     * device keeps the key it had.
     */
    public Observable<String> importKey(String text) {
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/crypto/private_keys", "new_access_token", new ActionContext("ks_import"))
                .map(result -> {
                    if (result.status != ActionContext.ResultStatus.SUCCESS) {
                        throw new Exception(result.message + " (Code " + result.getString("code") + ")");
                    }
                    byte[] key;
                    try {
                        // The basic decoder refuses any character outside its alphabet, line
                        // breaks included; trim removes only the surrounding whitespace.
                        key = Base64.getDecoder().decode(text.trim());
                    } catch (IllegalArgumentException e) {
                        throw new Exception("security_key_import_wrong");
                    }
                    JsonBody keypair = result.<JsonBody>get("json").get("keypair");
                    // This reads as length != 32 || (keypair present && it does not open), so a
                    // key of another length is refused even when the server holds none.
                    if (key.length != 32 || keypair.type != JsonBody.Type.NULL
                            && CryptoUtils.decrypt(CryptoUtils.hexToBytes(keypair.get("private_key").get("ciphertext").asString("")), key) == null) {
                        throw new Exception("security_key_import_wrong");
                    }
                    // The key is stored before applyCheck, so the check runs on the new key. A key
                    // that opens the ciphertext but yields no private key is still stored, and is
                    // reported as CORRUPT.
                    store(key);
                    return applyCheck(result);
                });
    }

    /** The key as a QR code of its text (CryptoUtils.encode), one pixel per module; null without a key. */
    public Bitmap keyAsQRCode() {
        if (secureKey == null) {
            return null;
        }
        try {
            // Size 0 gives the smallest code: one pixel per module, with the writer's quiet zone.
            BitMatrix matrix = new QRCodeWriter().encode(CryptoUtils.encode(secureKey), BarcodeFormat.QR_CODE, 0, 0);
            // RGB_565 is enough for black and white.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    /** Forgets the key and the last check (logout). */
    public void clean() {
        ServiceLocator.getInstance().get(EncryptedSharedPrefService.class).removeSecureString(KEY);
        PreferenceStore.getPreferences().edit().remove(LAST_CHECK).apply();
        load();
    }

    /** Reads the key and the last check from the device and tells the state they give. */
    private void load() {
        String text = ServiceLocator.getInstance().get(EncryptedSharedPrefService.class).getSecureString(KEY, null);
        secureKey = text == null ? null : Base64.getDecoder().decode(text);
        String lastCheck = PreferenceStore.getPreferences().getString(LAST_CHECK, null);
        // Only OK, CANNOTDECRYPT and CORRUPT are stored, and each names a state once "OLD" is
        // added. Any other stored value makes valueOf throw.
        State state = secureKey == null ? State.SECRETKEYMISSING : lastCheck == null ? State.SECRETKEYPRESENT : State.valueOf(lastCheck + "OLD");
        subject.onNext(new Event(state, false));
    }

    private void store(byte[] key) {
        secureKey = key;
        // load reads this back with java.util.Base64's decoder.
        ServiceLocator.getInstance().get(EncryptedSharedPrefService.class).saveSecureString(KEY, CryptoUtils.encodeToString(key));
    }

    private String applyCheck(ActionContext result) throws Exception {
        if (result.status != ActionContext.ResultStatus.SUCCESS) {
            // A failed request throws before the state changes, either stored or emitted.
            throw new Exception(result.message + " (Code " + result.getString("code") + ")");
        }
        JsonBody keypair = result.<JsonBody>get("json").get("keypair");
        State state = State.OK;
        boolean created = false;
        // With no private key on the server, any key fits, and a missing key is made here.
        if (keypair.type == JsonBody.Type.NULL) {
            if (secureKey == null) {
                store(CryptoUtils.randomBytes(32));
                created = true;
            }
        } else {
            CryptoUtils.DecryptResult opened = secureKey == null ? null
                    : CryptoUtils.decrypt(CryptoUtils.hexToBytes(keypair.get("private_key").get("ciphertext").asString("")), secureKey);
            state = opened == null ? State.CANNOTDECRYPT : new Cryptor().importPrivateKey(opened.data) == null ? State.CORRUPT : State.OK;
        }
        // The plain name is stored; load adds "OLD" to it.
        PreferenceStore.getPreferences().edit().putString(LAST_CHECK, state.name()).apply();
        subject.onNext(new Event(state, created));
        return state == State.OK ? "ok" : state.name();
    }
}
