/*
 * Works out a file's MIME type from its first bytes, using signatures loaded from a JSON
 * whitelist, and checks whether a file name's extension or a stream's header fits a claimed type.
 * The constructor loads the whitelist once, on a single background thread, into static maps and
 * lists that every instance shares. Until that load finishes, every lookup sees empty tables.
 * Detection reads a 12-byte header under a mark and compares it with the patient or doctor
 * signature table. For OOXML matches it rewinds the stream and reads the zip entry names to tell a
 * document, a spreadsheet and a presentation apart.
 */
package com.elbetec.praxis_app.core.services;

import storage.PreferenceStore;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckFileTypeService {
    public static final String TAG = "CheckFileTypeService";
    private static final String HARDCODED_FILE_NAME = "allowed_file_types.json";
    /**
     * Maps each MIME type to its signatures, for whitelist entries not marked praxis_only. An
     * empty list means any non-empty content is accepted for that type.
     */
    private static final Map<String, byte[][]> patientMagicBytesMap = new HashMap<>();
    private static final Map<String, byte[][]> docMagicBytesMap = new HashMap<>();
    /**
     * Maps a lowercased extension to a lowercased MIME type. When an extension repeats, the last
     * whitelist entry for it wins.
     */
    private static final Map<String, String> extensionMimeMap = new HashMap<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final List<String> allowedMimeTypes = new ArrayList<>();
    private static final List<String> allowedDoctorMimeTypes = new ArrayList<>();
    private static final List<String> allowedExtensions = new ArrayList<>();
    private final Object objectLock = new Object();
    private Context context;

    public CheckFileTypeService(Context context) {
        this.context = context;
        // Emptiness is checked here and again inside the task, so a task queued while an earlier
        // load ran does nothing once the maps are filled. If the whitelist file is missing or
        // empty, the maps stay empty and each new instance queues another load.
        if (patientMagicBytesMap.isEmpty()) {
            executor.submit(() -> {
                synchronized (objectLock) {
                    if (patientMagicBytesMap.isEmpty()) {
                        populateMaps();
                    }

                }
            });
        }
    }

    /**
     * Returns null when the file cannot be opened or read. The stream is closed here once
     * detection ends.
     */
    public String detectFileType(File file, boolean isDoc) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return detectFileType(inputStream, isDoc);
        } catch (IOException e) {
            Log.e(TAG, "detectFileType: " + e.getMessage());
            return null;
        }
    }

    public String detectFileType(InputStream inputStream, boolean isDoc) throws IOException {
        // Reading the header consumes bytes, so a stream without mark support is wrapped. Reset
        // then works on the wrapper, and the caller's own stream stays advanced.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }

        int markSize = 10240;
        // The mark allows a rewind only while no more than 10240 bytes have been read after it,
        // and this limit also bounds the OOXML zip scan started from here.
        inputStream.mark(markSize);
        byte[] fileHeader = new byte[12];
        // A single read may return fewer than 12 bytes. The unread tail of fileHeader stays zero,
        // and bytesRead decides which signatures can be compared.
        int bytesRead = inputStream.read(fileHeader, 0, 12);
        Log.d(TAG, "magic bytes: file header: " + Arrays.toString(fileHeader));

        if (bytesRead == -1) {
            return "application/x-empty";
        }

        Map<String, byte[][]> magicBytesMap = isDoc ? docMagicBytesMap : patientMagicBytesMap;
        String anyContentType = null;

        // HashMap order decides which type is tried first, so when two signatures share a prefix,
        // the whitelist's order does not pick the winner.
        for (Map.Entry<String, byte[][]> entry : magicBytesMap.entrySet()) {
            String mimeType = entry.getKey();
            byte[][] magicBytesList = entry.getValue();
            if (magicBytesList != null && magicBytesList.length != 0) {
                for (byte[] magicBytes : magicBytesList) {
                    Log.d(TAG, "magic bytes: " + Arrays.toString(magicBytes) + " mime type: " + mimeType);
                    // A signature longer than the bytes actually read is skipped, which keeps
                    // matchMagicBytes inside the header. For example, with 3 bytes read, a 4-byte
                    // signature is not tried, while a 2-byte one is compared against the first 2
                    // bytes.
                    if (bytesRead >= magicBytes.length && matchMagicBytes(fileHeader, magicBytes)) {
                        // OOXML documents are zip archives that share one signature, so the entry
                        // names inside decide the specific type.
                        if (mimeType.startsWith("application/vnd.openxmlformats-officedocument")) {
                            return detectOoxmlType(inputStream, mimeType);
                        }

                        return mimeType;
                    }
                }
            } else {
                // An entry whose signature list is empty matches any non-empty file, but only
                // when no signature matches exactly.
                if (anyContentType == null) {
                    anyContentType = mimeType;
                }
            }
        }
        // Reached only when no signature matched. The first empty-list type met in HashMap order
        // wins.
        if (anyContentType != null) {
            return anyContentType;
        }
        inputStream.reset();
        return "application/octet-stream"; //default fallback MIME type
    }

    /**
     * Expects detectFileType to have marked the stream at its start. Returns the type matched by
     * signature when marking is unavailable, on a read error, or when no entry lies under word/,
     * xl/ or ppt/.
     */
    private String detectOoxmlType(InputStream inputStream, String defaultMimeType) throws IOException {
        if (!inputStream.markSupported()) {
            return defaultMimeType;
        }
        // Rewinds past the 12 header bytes already read, so the zip reader sees the archive from
        // its first byte.
        inputStream.reset();
        try {
            // left open so the underlying stream stays usable after the reset
            ZipInputStream zin = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.startsWith("word/")) {
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                }
                if (name.startsWith("xl/")) {
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                }
                if (name.startsWith("ppt/")) {
                    return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                }

                zin.closeEntry();
            }
        } catch (IOException e) {
            // reset and return default type on error
        } finally {
            try {
                // Rewinds so the caller can read from the start. An IOException from this reset,
                // for example after the scan read past the mark limit, is ignored.
                inputStream.reset();
            } catch (IOException ignored) {
            }
        }
        return defaultMimeType;
    }

    /**
     * Each inner array holds one signature as hex strings. For example, ["0A","FF"] becomes the
     * bytes 10 and -1, because 255 cast to a byte wraps to -1. A non-hex string throws
     * NumberFormatException, which populateMaps catches.
     */
    private byte[][] jsonArrayToByteArrayArray(JSONArray jsonArray) throws JSONException {
        List<byte[]> byteArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray inner = jsonArray.getJSONArray(i);
            byte[] innerBytes = new byte[inner.length()];
            for (int j = 0; j < inner.length(); j++) {
                innerBytes[j] = (byte) Integer.parseInt(inner.getString(j), 16); // Parse hex value
            }
            byteArrayList.add(innerBytes);
        }
        return byteArrayList.toArray(new byte[0][]);
    }

    /**
     * Compares only the first magicBytes.length bytes, and callers check that at least that many
     * bytes were read. An empty signature returns true.
     */
    private boolean matchMagicBytes(byte[] fileBytes, byte[] magicBytes) {
        for (int i = 0; i < magicBytes.length; i++) {
            if (fileBytes[i] != magicBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the executor thread. Each entry needs mime, extension, file_signature and
     * praxis_only. A missing field or bad hex ends the loop: entries added before it are kept, and
     * the rest are dropped.
     */
    private void populateMaps() {
        // load the file types whitelist
        String jsonString = PreferenceStore.readFile(context, HARDCODED_FILE_NAME);

        if (jsonString == null || jsonString.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray whitelist = jsonObject.getJSONArray("whitelist");

            for (int i = 0; i < whitelist.length(); i++) {
                JSONObject fileType = whitelist.getJSONObject(i);
                // Keys are lowercased here. matchFileExtensionWithType lowercases its inputs, but
                // matchTypeWithMagicBytes finds a type only if the caller passes it lowercased.
                String mimeType = fileType.getString("mime").toLowerCase();
                String extension = fileType.getString("extension").toLowerCase();
                byte[][] magicBytes = jsonArrayToByteArrayArray(fileType.getJSONArray("file_signature"));
                boolean praxisOnly = fileType.getBoolean("praxis_only");

                // praxis_only types go only into the doc table. Other types go into both tables
                // and the patient list. Every type is added to the doctor list, the extension list
                // and extensionMimeMap.
                if (praxisOnly) {
                    docMagicBytesMap.put(mimeType, magicBytes);
                } else {
                    docMagicBytesMap.put(mimeType, magicBytes);
                    patientMagicBytesMap.put(mimeType, magicBytes);
                    allowedMimeTypes.add(mimeType);
                }

                // The lists take no duplicate check, so a repeated type or extension appears twice
                // in them, while the maps keep only the last entry.
                allowedDoctorMimeTypes.add(mimeType);
                allowedExtensions.add(extension);
                extensionMimeMap.put(extension, mimeType);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON in populateMaps: " + e.getMessage());
        }
    }

    /**
     * Matches the listed CSV aliases exactly and case-sensitively. For example, "application/csv"
     * becomes "text/csv", while null or empty input comes back unchanged.
     */
    public static String sanitizeMimeType(String mimeType) {
        String[] invalidTypes = {
                "text/x-csv",
                "text/comma-separated-values",
                "application/csv",
                "application/vnd.ms-excel"
        };
        if (mimeType == null || mimeType.isEmpty()) {
            return mimeType;
        }
        if (Arrays.asList(invalidTypes).contains(mimeType)) {
            return "text/csv";
        }
        return mimeType;
    }

    /**
     * This and the getters below return the static collections themselves, so callers see later
     * loads, and any change a caller makes reaches every instance.
     */
    public List<String> allowedDoctorMimeTypes() {
        return allowedDoctorMimeTypes;
    }

    public List<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    public List<String> getAllowedMimeTypes() {
        return allowedMimeTypes;
    }

    public Map<String, String> getExtensionMimeMap() {
        return extensionMimeMap;
    }

    /**
     * Both inputs are lowercased before the lookup. For example, ("PDF", "Application/PDF")
     * matches a whitelist entry pdf → application/pdf. An extension missing from the whitelist
     * gives false.
     */
    public boolean matchFileExtensionWithType(String fileExtension, String type) {
        if (fileExtension == null || fileExtension.isEmpty() || type == null || type.isEmpty()) {
            return false;
        }
        fileExtension = fileExtension.toLowerCase();
        type = type.toLowerCase();
        String validMimeType = extensionMimeMap.get(fileExtension);
        if (validMimeType != null) {
            // A valid MIME type found for the extension
            return type.equals(validMimeType);
        }

        return false;
    }

    public boolean matchFileNameWithType(String fileName, String type) {
        String fileExtension = Utils.getFileExtension(fileName);
        return matchFileExtensionWithType(fileExtension, type);
    }

    /**
     * Unlike detectFileType, an empty stream or a type missing from the chosen table gives false,
     * and a type whose signature list is empty accepts any non-empty stream. There is no reset, so
     * the stream is left just after the header.
     */
    public boolean matchTypeWithMagicBytes(String type, InputStream inputStream, boolean isDoc) throws IOException {
        if (type == null || type.isEmpty() || inputStream == null) {
            return false;
        }

        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }

        int markSize = 10240;
        inputStream.mark(markSize);
        byte[] fileHeader = new byte[12];
        int bytesRead = inputStream.read(fileHeader, 0, 12);

        Log.d(TAG, "magic bytes: file header: " + Arrays.toString(fileHeader));

        if (bytesRead == -1) {
            return false;
        }

        Map<String, byte[][]> magicBytesMap = isDoc ? docMagicBytesMap : patientMagicBytesMap;
        byte[][] magicBytesList = magicBytesMap.get(type);
        if (magicBytesList == null) {
            return false;
        }

        if (magicBytesList.length == 0) {
            return true;
        }

        for (byte[] magicBytes : magicBytesList) {
            if (bytesRead >= magicBytes.length && matchMagicBytes(fileHeader, magicBytes)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The executor is static and shared. After this call, any later constructor that queues a load
     * gets a RejectedExecutionException.
     */
    public void shutdownExecutor() {
        executor.shutdown();
    }
}
