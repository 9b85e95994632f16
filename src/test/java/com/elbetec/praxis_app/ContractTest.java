/*
 * Opens a contract from its message in the messages tab and signs it. The test checks that signing
 * is refused without a drawn signature, and that with a stroke drawn the typed location reaches
 * the backend and the account's last known data marks the contract signed. signaturePad walks the
 * view tree to find the drawing view, and synthetic touch events draw the stroke.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.settings.activities.NewContractActivity;

import org.junit.Test;

import common.ServiceLocator;
import common.Strings;

public class ContractTest extends LoggedInTest {

    @Test
    public void aContractIsSignedFromItsMessage() throws Exception {
        sync();
        Ui.click(tabs, Strings.get("tab_messages"));
        Ui.waitFor(() -> Ui.texts(tabs).contains("Bitte unterschreiben Sie Ihren Vertrag"));
        Ui.click(tabs, "Bitte unterschreiben Sie Ihren Vertrag");
        Activity message = Ui.next(MessageActivity.class);
        // Labels are compared upper-cased, as the buttons show them.
        Ui.waitFor(() -> Ui.texts(message).contains(Strings.get("to_contract").toUpperCase()));
        Ui.click(message, Strings.get("to_contract").toUpperCase());
        Activity contract = Ui.next(NewContractActivity.class);
        Ui.type(contract, "Berlin");
        Ui.click(contract, Strings.get("contract_sign").toUpperCase());
        assertTrue(Ui.dialogTexts().contains(Strings.get("contract_signature_missing")));
        // A refused signing must send nothing, so the backend's location field stays empty.
        assertNull(backend.field(EMAIL, "participant-statement", "301", "signature-location"));

        View pad = signaturePad(contract.getWindow().getDecorView());
        long now = SystemClock.uptimeMillis();
        // A down at (20,20) followed 10 ms later by a move to (120,60) forms one stroke, which is
        // enough for signing to go ahead.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        Ui.click(contract, Strings.get("contract_sign").toUpperCase());
        Ui.waitFor(contract::isFinishing);
        assertEquals("Berlin", backend.field(EMAIL, "participant-statement", "301", "signature-location"));
        assertTrue(ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.findPatientContractById("301").second.signed);
    }

    /**
     * Depth-first search by simple class name, so the test needs no compile-time reference to the
     * view's class. It returns the first match in child order, or null if no view in the tree has
     * that name.
     */
    private static View signaturePad(View view) {
        if (view.getClass().getSimpleName().equals("SignatureView")) {
            return view;
        }
        // The instanceof check in the loop condition lets a leaf view that doesn't match fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = signaturePad(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
