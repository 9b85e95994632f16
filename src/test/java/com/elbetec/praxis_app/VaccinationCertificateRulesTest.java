/*
 * Makes a certificate as an issuer would and runs the app's Base45 decoder and Zlib over it. Each
 * decoding layer is checked against an encoder that is independent of it: the base45 method here
 * for Base45 and java.util.zip.Deflater for zlib. The CBOR and COSE layers use the same library in
 * both directions. certificate is static, and the screen test calls it to get the text it scans.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.elbetec.praxis_app.utils.Base45;
import com.elbetec.praxis_app.utils.Zlib;
import com.upokecenter.cbor.CBORObject;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import COSE.AlgorithmID;
import COSE.Attribute;
import COSE.HeaderKeys;
import COSE.Message;
import COSE.OneKey;
import COSE.Sign1Message;

/** The decoding of an EU vaccination certificate's QR text: "HC1:", Base45, zlib, COSE_Sign1, CBOR. */
public class VaccinationCertificateRulesTest {

    /**
     * An EU vaccination certificate as its issuer makes it: the CWT claims (issuer, -260/1 the
     * certificate) signed as COSE_Sign1 with an EC key (ES256), zlib, Base45, "HC1:".
     */
    static String certificate(String familyName, String givenName, String birthDate) throws Exception {
        // The vaccination entry has dose number dn 2 of series sd 2, which the decoding test and
        // the screen test read back.
        CBORObject vaccination = CBORObject.NewMap().Add("tg", "840539006").Add("vp", "1119349007").Add("mp", "EU/1/20/1528")
                .Add("ma", "ORG-100030215").Add("dn", 2).Add("sd", 2).Add("dt", "2021-06-01").Add("co", "DE")
                .Add("is", "Robert Koch-Institut").Add("ci", "URN:UVCI:01DE/IZ12345A/5CWLU12RNOB9RXSEOP6FG8#W");
        CBORObject hcert = CBORObject.NewMap().Add("ver", "1.3.0").Add("dob", birthDate).Add("v", CBORObject.NewArray().Add(vaccination))
                .Add("nam", CBORObject.NewMap().Add("fn", familyName).Add("gn", givenName).Add("fnt", familyName.toUpperCase()).Add("gnt", givenName.toUpperCase()));
        // These are CWT claims keyed by number: 1 is the issuer, 6 is issued-at and 4 is expiry,
        // both in epoch seconds. Key -260 is a map whose key 1 holds the certificate, and the
        // decoding test reads the values back by these keys.
        CBORObject claims = CBORObject.NewMap().Add(1, "DE").Add(6, 1622505600).Add(4, 1654041600).Add(-260, CBORObject.NewMap().Add(1, hcert));
        Sign1Message signed = new Sign1Message();
        // The algorithm goes into the protected header, so the signature also covers it.
        signed.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED);
        signed.SetContent(claims.EncodeToBytes());
        // Each call makes a new key pair and throws it away, so the signature cannot be checked
        // later; the tests decode the message without verifying it.
        signed.sign(OneKey.generateKey(AlgorithmID.ECDSA_256));

        Deflater deflater = new Deflater();
        deflater.setInput(signed.EncodeToBytes());
        // finish marks the end of the input, so deflate writes the last block and finished() can
        // become true.
        deflater.finish();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            // Each deflate call fills at most 1024 bytes and returns how many it wrote. The loop
            // runs until the whole zlib stream is out, header and checksum included.
            zlib.write(buffer, 0, deflater.deflate(buffer));
        }
        return "HC1:" + base45(zlib.toByteArray());
    }

    /** Base45 (RFC 9285): each two bytes as three characters, the low digit first; a last byte as two. */
    private static String base45(byte[] data) {
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i += 2) {
            // Each pair of bytes becomes one number up to 65535, and a last odd byte becomes a
            // number up to 255. For "AB" (65, 66) the number is 65·256+66 = 16706.
            int n = i + 1 < data.length ? (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF : data[i] & 0xFF;
            // Digits come out least significant first: 16706 % 45 = 11 (B), 371 % 45 = 11 (B),
            // then 8, giving "BB8" as the first decoder check expects. A lone byte 255 gives 30
            // (U) and then 5, so "U5".
            for (int digits = i + 1 < data.length ? 3 : 2; digits > 0; digits--, n /= 45) {
                text.append(alphabet.charAt(n % 45));
            }
        }
        return text.toString();
    }

    @Test
    public void base45DecodesTheStandardsExamplesAndRefusesWhatIsNoBase45() {
        assertEquals("AB", new String(Base45.getDecoder().decode("BB8"), StandardCharsets.US_ASCII));
        assertEquals("Hello!!", new String(Base45.getDecoder().decode("%69 VD92EX0"), StandardCharsets.US_ASCII));
        assertEquals("ietf!", new String(Base45.getDecoder().decode("QED8WEX0"), StandardCharsets.US_ASCII));
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode("GGW")); // 65536 is no two bytes
        // Four characters leave one after the first group, and a single character cannot form a
        // group. The a is also outside the alphabet, which has only upper case.
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode("BB8a"));
        // This has the same length, but the extra character is in the alphabet, so the leftover
        // length alone must cause the refusal.
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode("BB8B"));
    }

    @Test
    public void aSignedCertificateDecodesToItsFieldsAndADamagedOneDoesNot() throws Exception {
        String hc1 = certificate("Muster", "Ben", "1990-11-02");
        // Strips the prefix only at the start, then undoes Base45 and zlib, which leaves the
        // COSE_Sign1 bytes.
        byte[] signed = new Zlib().decompress(Base45.getDecoder().decode(hc1.replaceFirst("^HC1:", "")));
        // The cast succeeds only if the message decodes as COSE_Sign1; GetContent returns the
        // claims without checking the signature.
        CBORObject claims = CBORObject.DecodeFromBytes(((Sign1Message) Message.DecodeFromBytes(signed)).GetContent());
        assertEquals("DE", claims.get(1).AsString());
        CBORObject hcert = claims.get(-260).get(1);
        assertEquals("Muster", hcert.get("nam").get("fn").AsString());
        assertEquals(2, (int) hcert.get("v").get(0).get("dn").AsInt64Value());

        // one character of the QR text read wrong, and the text cut short
        String damaged = hc1.substring(0, 40) + (hc1.charAt(40) == '0' ? '1' : '0') + hc1.substring(41);
        byte[] data = Base45.getDecoder().decode(damaged.substring(4));
        // One changed byte must make zlib or the COSE decoding fail; either exception passes.
        assertThrows(Exception.class, () -> Message.DecodeFromBytes(new Zlib().decompress(data)));
        // Half the Base45 text, cut down to whole three-character groups so that Base45 accepts
        // it: 601 characters give 300 / 3 · 3 = 300. Only the zlib stream is then cut short.
        byte[] cut = Base45.getDecoder().decode(hc1.substring(4, 4 + (hc1.length() - 4) / 2 / 3 * 3));
        assertThrows(DataFormatException.class, () -> new Zlib().decompress(cut));
        // The undamaged text, with its prefix cut by substring(4), decodes again to the same COSE
        // bytes.
        assertArrayEquals(signed, new Zlib().decompress(Base45.getDecoder().decode(hc1.substring(4))));
    }
}
