package com.elbetec.praxis_app.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib data (RFC 1950), e.g. the payload of the EU vaccination certificate.
 */
public class Zlib {

    /** The inflated bytes; DataFormatException when the data is no complete zlib stream. */
    public byte[] decompress(byte[] data) throws DataFormatException {
        // When inflate gives 0 and still needs input or a dictionary, the stream stopped before
        // its end; without this check the loop would never finish.
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("zlib data ends early");
                }
                out.write(buffer, 0, n);
            }
        } finally {
            // Frees the inflater's native memory, also when inflate throws.
            inflater.end();
        }
        return out.toByteArray();
    }
}
