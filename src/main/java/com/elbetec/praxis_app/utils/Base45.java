package com.elbetec.praxis_app.utils;

import java.io.ByteArrayOutputStream;

/**
 * Base45 (RFC 9285), the text form of the EU vaccination certificate's QR code ("HC1:" prefix):
 * two bytes are three characters of the QR code's alphanumeric set, the low digit first; a last
 * single byte is two characters.
 */
public class Base45 {

    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    private static final Decoder DECODER = new Decoder();

    public static Decoder getDecoder() {
        return DECODER;
    }

    public static class Decoder {

        /** The bytes of the text; IllegalArgumentException for a text that is no Base45. */
        public byte[] decode(String text) {
            // Groups are 3 characters, or 2 for a last single byte; a remainder of 1 character
            // cannot stand for any byte. Empty text gives no bytes.
            if (text.length() % 3 == 1) {
                throw new IllegalArgumentException("Base45: incomplete group at the end");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < text.length(); i += 3) {
                int n = 0;
                int size = Math.min(3, text.length() - i);
                // Read back to front, so the first character is the lowest digit: "BB8" is 11 +
                // 11·45 + 8·2025 = 16706 = 0x4142, the bytes "AB".
                for (int k = size - 1; k >= 0; k--) {
                    int digit = ALPHABET.indexOf(text.charAt(i + k));
                    if (digit < 0) {
                        throw new IllegalArgumentException("Base45: invalid character " + text.charAt(i + k));
                    }
                    n = n * 45 + digit;
                }
                // Three characters reach up to 91124 and two reach up to 2024, more than two bytes
                // or one byte can hold.
                if (n > (size == 3 ? 0xFFFF : 0xFF)) {
                    throw new IllegalArgumentException("Base45: group out of range");
                }
                if (size == 3) {
                    // The high byte is written first.
                    out.write(n >> 8);
                }
                out.write(n & 0xFF);
            }
            return out.toByteArray();
        }
    }
}
