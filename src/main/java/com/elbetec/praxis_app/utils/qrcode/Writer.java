package com.elbetec.praxis_app.utils.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;

/**
 * Makes the QR code of a text (its UTF-8 bytes), one matrix cell per module with the quiet zone.
 */
public class Writer {

    public BitMatrix encode(byte[] data) throws WriterException {
        // Width and height 0 make ZXing return its smallest size: one cell per module, with its
        // default quiet zone.
        return new QRCodeWriter().encode(new String(data, StandardCharsets.UTF_8), BarcodeFormat.QR_CODE, 0, 0);
    }
}
