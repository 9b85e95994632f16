package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elbetec.praxis_app.core.activities.QRScanController;

/**
 * The security key scanned from its QR code (QRScanController) and taken as if typed in; without a
 * scan the key can still be typed.
 */
public class SettingsSecurityKeyScanActivity extends SettingsSecurityKeyManualInputActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scanner opens only on first creation, not again after the activity is recreated.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, QRScanController.class), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scan result (request and result code 1, with data) fills in and imports the key.
        // Any other return leaves the manual input screen as it was.
        if (requestCode == 1 && resultCode == 1 && data != null) {
            frm.setValue("security_key", data.getStringExtra(QRScanController.QR_RESULT_KEY));
            importKey(data.getStringExtra(QRScanController.QR_RESULT_KEY));
        }
    }
}
