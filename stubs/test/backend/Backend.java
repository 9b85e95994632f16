// Stands in for the app's backend (patient_api: registration, OAuth tokens, the account, its patients (with their properties, kept as the app encrypted them) and contracts, doctors, insurances, updated infos, push tokens, notifications and their files, the chat (rows kept as sent, the practice's replies encrypted with the account's key bundle), therapies (GET, DELETE patient_api/v1/therapies), studies with their questionnaires and the answers sent (GET patient_api/v1/studies, POST patient_api/v1/form_contents), logbooks and their entries (journals, items; addJournal sets one up), the doctors' booking websites (GET /booking/<id>), the video consultation's TANs and its line, Cable, the practices' news feed), served over HTTPS on localhost.
package backend;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds in memory the accounts of accounts.xml beside it (plus the registered ones), the tokens it
 * issued, each account's changes, push token and notifications, the PINs it mailed and the
 * confirmation tokens it gave for them; doctors.xml and insurances.xml are its lists. An access token lives expiresIn seconds; a
 * refresh token is good for one refresh, which retires the token pair it belongs to.
 */
public class Backend extends Dispatcher {

    public static final String WRONG_LOGIN = "Die E-Mail-Adresse oder das Passwort ist falsch.";
    public static final String INVALID_REFRESH = "Die Anmeldung ist abgelaufen oder wurde widerrufen. Bitte melden Sie sich neu an.";
    public static final String RETIRED = "Diese Version der App wird nicht mehr unterstützt. Bitte aktualisieren Sie die App.";
    public static final String MAINTENANCE = "Wegen Wartungsarbeiten ist der Dienst vorübergehend nicht erreichbar.";

    /** The server's CA and certificate, the same for every start in this class loader. */
    private static final HeldCertificate ROOT = new HeldCertificate.Builder().certificateAuthority(0).commonName("Backend stand-in CA").build();
    private static final HeldCertificate CERT = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").signedBy(ROOT).build();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Account {
        final Element data;
        final List<Object[]> changes = new ArrayList<>(); // {epoch seconds, type}
        final List<String> pushTokens = new ArrayList<>(); // each registration of the device's push token
        final List<Map<String, String>> chats = new ArrayList<>(); // the chat rows: id, content, created-at, read-at, author, key_bundle_id, filename
        final Map<String, Map<String, String>> journals = new LinkedHashMap<>(), items = new LinkedHashMap<>(); // logbooks (id, metadata) and their entries (id, journal_id, content), by id
        final JsonArray studies = new JsonArray(); // the studies (id, name, status, kid_id, formulars: id, title, template_id, xml_template, content, sent, completed...)

        Account(Element data) {
            this.data = data;
            for (String list : new String[]{"notifications", "therapies"}) {
                if (child(data, list) == null) {
                    data.appendChild(data.getOwnerDocument().createElement(list));
                }
            }
        }

        Element patient() {
            return child(data, "patient");
        }
    }

    private static class Token {
        final Account account;
        final String access = random(), refresh = random();
        final long createdAt = now(), expiresIn;

        Token(Account account, long expiresIn) {
            this.account = account;
            this.expiresIn = expiresIn;
        }
    }

    /** Lifetime of the access tokens issued from now on, in seconds. */
    public volatile long expiresIn = 7200;

    private final MockWebServer web = new MockWebServer();
    private final Document doc, doctors, insurances, news;
    private final Map<String, String> pins = new HashMap<>(); // the PIN mailed, by lower-case e-mail
    private final Map<String, String> confirmations = new HashMap<>(); // the e-mail, by confirmation token
    private final Map<String, String> resets = new HashMap<>(); // the password reset link mailed, by lower-case e-mail
    private final Map<String, String> mailedKeys = new HashMap<>(); // the security key mailed (qr.xml), by lower-case e-mail

    /** A public key of a patient (with its private key, encrypted by the app) or of a practice's user. */
    private static class PublicKey {
        final long id;
        final String ownerType, ownerId, pem, privateKey;
        boolean revoked;

        PublicKey(long id, String ownerType, String ownerId, String pem, String privateKey) {
            this.id = id;
            this.ownerType = ownerType;
            this.ownerId = ownerId;
            this.pem = pem;
            this.privateKey = privateKey;
        }
    }

    /** A key bundle: one symmetric key, wrapped for each public key that may read it. */
    private static class Bundle {
        final long id;
        final String ownerId;
        final Map<Long, String> wrapped = new LinkedHashMap<>();
        final String updatedAt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new java.util.Date());

        Bundle(long id, String ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    private final Map<String, String> tans = new HashMap<>(); // the TAN last issued, by patient id
    private volatile Cable cable; // the video consultation's line opened last

    private final List<PublicKey> publicKeys = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();
    private final Map<Long, java.security.PrivateKey> practicePrivateKeys = new HashMap<>(); // by public key id
    private long nextId = 500; // of the keys and bundles
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case e-mail
    private final Map<String, Token> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private int outage; // 0, or the status that every call answers

    public Backend() throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Backend.class.getResourceAsStream("accounts.xml"));
        doctors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Backend.class.getResourceAsStream("doctors.xml"));
        insurances = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Backend.class.getResourceAsStream("insurances.xml"));
        DocumentBuilderFactory namespaces = DocumentBuilderFactory.newInstance();
        namespaces.setNamespaceAware(true);
        news = namespaces.newDocumentBuilder().parse(Backend.class.getResourceAsStream("news.xml"));
        for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                add(new Account((Element) node));
            }
        }
    }

    public Backend start() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT, ROOT.certificate()).build().sslSocketFactory(), false);
        web.setDispatcher(this);
        web.start();
        return this;
    }

    public void stop() throws Exception {
        web.shutdown();
    }

    /** e.g. https://localhost:43521 (no trailing slash, as the app keeps its base URL). */
    public String baseUrl() {
        return "https://localhost:" + web.getPort();
    }

    /** How many requests the server got. */
    public int requestCount() {
        return web.getRequestCount();
    }

    /** The CA that signed the server's certificate, for the device's trust store. */
    public static X509Certificate rootCertificate() {
        return ROOT.certificate();
    }

    /**
     * The text of the child field of the account's element tag (e.g. notification,
     * participant-statement) with the id, as the practice holds it; null when there is none.
     */
    public synchronized String field(String email, String tag, String id, String field) {
        NodeList list = account(email).data.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            if (child(element, "id").getTextContent().trim().equals(id)) {
                return child(element, field) == null ? null : child(element, field).getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * The practice sends the account a notification, given as GET patient_api/v2/notifications
     * lists it; one with the id of a notification the account has replaces that one.
     */
    public synchronized void addNotification(String email, String xml) throws Exception {
        Account account = account(email);
        Element notification = (Element) doc.importNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), true);
        Element list = child(account.data, "notifications");
        for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && child((Element) node, "id").getTextContent().trim().equals(child(notification, "id").getTextContent().trim())) {
                list.replaceChild(notification, node);
                notification = null;
                break;
            }
        }
        if (notification != null) {
            list.appendChild(notification);
        }
        account.changes.add(new Object[]{now(), "Notification"});
    }

    /**
     * The practice publishes a news item (an RSS item, its content in content:encoded) at the top of
     * the feed; with the guid of an item in the feed it replaces that one.
     */
    public synchronized void publishNews(String item) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        String wrapped = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">" + item + "</rss>";
        Element added = (Element) news.importNode(((Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(wrapped)))
                .getDocumentElement().getElementsByTagName("item").item(0)), true);
        Element channel = (Element) news.getElementsByTagName("channel").item(0);
        NodeList items = channel.getElementsByTagName("item");
        String guid = added.getElementsByTagName("guid").item(0).getTextContent().trim();
        for (int i = 0; i < items.getLength(); i++) {
            if (((Element) items.item(i)).getElementsByTagName("guid").item(0).getTextContent().trim().equals(guid)) {
                channel.removeChild(items.item(i));
                break;
            }
        }
        channel.insertBefore(added, items.getLength() > 0 ? items.item(0) : null);
    }

    /** The PIN last mailed to the address, as the user reads it in the e-mail; null when none was sent. */
    public synchronized String mailedPin(String email) {
        return pins.get(email.toLowerCase());
    }

    /** The token of the password reset link last mailed to the address; null when none was sent. */
    public synchronized String mailedResetLink(String email) {
        return resets.get(email.toLowerCase());
    }

    /** The security key that the app mailed for the account (its text form); null when none was sent. */
    public synchronized String mailedSecurityKey(String email) {
        return mailedKeys.get(email.toLowerCase());
    }

    /** Whether the account holds a key pair (its public key and the private key as the app encrypted it) that is not revoked. */
    public synchronized boolean hasKeyPair(String email) {
        return currentKey("Patient", child(account(email).patient(), "id").getTextContent().trim()) != null;
    }

    /** The ids of the account's key bundles, oldest first. */
    public synchronized List<Long> keyBundles(String email) {
        String owner = child(account(email).patient(), "id").getTextContent().trim();
        List<Long> ids = new ArrayList<>();
        bundles.stream().filter(b -> b.ownerId.equals(owner)).forEach(b -> ids.add(b.id));
        return ids;
    }

    /** The TAN last issued for the video consultation of the patient (holder or kid) with the id; null when none was. */
    /**
     * The practice answers in the chat, as its software does: encrypted with the key of the
     * account's latest key bundle that the practice may read.
     */
    public synchronized void replyInChat(String email, String text) throws Exception {
        Account account = accounts.get(email.toLowerCase());
        String doctor = child(child(account.data, "doctor"), "user-id").getTextContent().trim();
        Bundle bundle = null;
        for (Bundle each : bundles) {
            bundle = each.ownerId.equals(child(account.patient(), "id").getTextContent().trim()) && practiceKey(each) != null ? each : bundle;
        }
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(bundleKey(bundle), "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(++nextId));
        row.put("content", hex(iv) + hex(aes.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        row.put("created-at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new java.util.Date()));
        row.put("read-at", "");
        row.put("author", doctor);
        row.put("key_bundle_id", String.valueOf(bundle.id));
        row.put("filename", "");
        row.put("filepath", "");
        account.chats.add(row);
    }

    /** The account's chat rows as the practice reads them: author, read or not, and the text opened with the bundle's key. */
    public synchronized List<String> chatAsThePracticeReadsIt(String email) throws Exception {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> row : accounts.get(email.toLowerCase()).chats) {
            byte[] sealed = new byte[row.get("content").length() / 2];
            for (int i = 0; i < sealed.length; i++) {
                sealed[i] = (byte) Integer.parseInt(row.get("content").substring(2 * i, 2 * i + 2), 16);
            }
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            Bundle bundle = bundles.stream().filter(b -> String.valueOf(b.id).equals(row.get("key_bundle_id"))).findFirst().orElseThrow();
            aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(bundleKey(bundle), "AES"), new javax.crypto.spec.GCMParameterSpec(128, sealed, 0, 12));
            rows.add(row.get("author") + (row.get("read-at").isEmpty() ? " unread: " : " read: ")
                    + new String(aes.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
        }
        return rows;
    }

    /** The practice's public key that the bundle's key is wrapped to, or null. */
    private PublicKey practiceKey(Bundle bundle) {
        return publicKeys.stream().filter(key -> practicePrivateKeys.containsKey(key.id) && bundle.wrapped.containsKey(key.id)).findFirst().orElse(null);
    }

    /** The bundle's key, unwrapped with the practice's private key (RSA-OAEP). */
    private byte[] bundleKey(Bundle bundle) throws Exception {
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, practicePrivateKeys.get(practiceKey(bundle).id));
        return rsa.doFinal(Base64.getMimeDecoder().decode(bundle.wrapped.get(practiceKey(bundle).id)));
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The rows as elements of the kind, in a list element (none: the single row alone), their texts escaped. */
    private static String list(String name, String kind, Collection<Map<String, String>> rows) {
        StringBuilder xml = new StringBuilder(name == null ? "" : "<" + name + ">");
        for (Map<String, String> row : rows) {
            xml.append('<').append(kind).append('>');
            row.forEach((tag, value) -> xml.append('<').append(tag).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</").append(tag).append('>'));
            xml.append("</").append(kind).append('>');
        }
        return xml.append(name == null ? "" : "</" + name + ">").toString();
    }

    /** The account's logbooks (their metadata) and entries (their content), as the stand-in keeps them. */
    public synchronized List<String> logbooks(String email) {
        List<String> rows = new ArrayList<>();
        accounts.get(email.toLowerCase()).journals.values().forEach(row -> rows.add("journal " + row.get("metadata")));
        accounts.get(email.toLowerCase()).items.values().forEach(row -> rows.add("item " + row.get("content")));
        return rows;
    }

    /**
     * The practice sets up a logbook (journal) for a patient of the account, given by its metadata
     * as GET patient_api/v1/journals lists it (real_type, real_name, real_patient_id).
     */
    public synchronized void addJournal(String email, String metadata) {
        Account account = account(email);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(++nextId));
        row.put("metadata", metadata);
        account.journals.put(row.get("id"), row);
        account.changes.add(new Object[]{now(), "Journal"});
    }

    /** The practice enrols a patient of the account in a study (its JSON, with its questionnaires). */
    public synchronized void addStudy(String email, String study) {
        accounts.get(email.toLowerCase()).studies.add(JsonParser.parseString(study));
        accounts.get(email.toLowerCase()).changes.add(new Object[]{now(), "Study"});
    }

    /** The stand-in's copy of the account's questionnaire of the template, for the kid (JSON, with the answers received). */
    public synchronized String studyForm(String email, long kidId, long templateId) {
        JsonObject form = studyForm(accounts.get(email.toLowerCase()), kidId, templateId);
        return form == null ? null : form.toString();
    }

    private static JsonObject studyForm(Account account, long kidId, long templateId) {
        for (com.google.gson.JsonElement study : account.studies) {
            if (kidId <= 0 || study.getAsJsonObject().get("kid_id").getAsLong() == kidId) {
                for (com.google.gson.JsonElement form : study.getAsJsonObject().getAsJsonArray("formulars")) {
                    if (form.getAsJsonObject().get("template_id").getAsLong() == templateId) {
                        return form.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** The push tokens that the account's devices registered, in order. */
    public synchronized List<String> pushTokens(String email) {
        return new ArrayList<>(accounts.get(email.toLowerCase()).pushTokens);
    }

    public synchronized String tan(String patientId) {
        return tans.get(patientId);
    }

    /** The video consultation's line that the app opened last, or null. */
    public Cable cable() {
        return cable;
    }

    /** Revokes every token issued to the account, as a logout on the server or a password reset would. */
    public synchronized void revokeTokens(String email) {
        Account account = account(email);
        byAccess.values().removeIf(t -> t.account == account);
        byRefresh.values().removeIf(t -> t.account == account);
    }

    /** From now on every call answers 410: this API version is retired, the app must be updated. */
    public synchronized void retireApi() {
        outage = 410;
    }

    /** From now on every call answers 503: maintenance. */
    public synchronized void startMaintenance() {
        outage = 503;
    }

    /** The maintenance is over. */
    public synchronized void endMaintenance() {
        outage = 0;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String call = request.getMethod() + " " + request.getRequestUrl().encodedPath();
        boolean oauth = call.equals("POST /patient_api/v1/oauth/token");
        if (outage != 0) {
            String message = outage == 410 ? RETIRED : MAINTENANCE;
            return oauth ? oauthError(outage, outage == 410 ? "api_retired" : "maintenance", message) : xml(outage, "<message>" + message + "</message>");
        }
        if (oauth) {
            return token(form(request));
        }
        MockResponse open = register(call, request);
        if (open != null) {
            return open;
        }
        String authorization = String.valueOf(request.getHeader("Authorization"));
        Token token = authorization.startsWith("Bearer ") ? byAccess.get(authorization.substring(7)) : null;
        if (token == null || now() >= token.createdAt + token.expiresIn) {
            return xml(401, "<message>The access token is invalid</message>").setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        }
        Account account = token.account;
        String id = call.substring(call.lastIndexOf('/') + 1);
        switch (call) {
            case "GET /patient_api/v2/patients": {
                Element data = (Element) account.data.cloneNode(true);
                data.removeAttribute("password");
                data.removeAttribute("verification-code");
                NodeList kids = data.getElementsByTagName("kid");
                for (int i = 0; i < kids.getLength(); i++) {
                    ((Element) kids.item(i)).removeAttribute("verification-code");
                }
                data.removeChild(child(data, "notifications"));
                data.removeChild(child(data, "therapies"));
                Element doctor = child(data, "doctor");
                if (doctor != null) { // the practice user's public key
                    String userId = child(doctor, "user-id").getTextContent().trim();
                    PublicKey practice = currentKey("User", userId);
                    Element user = child(doctor, "user") != null ? child(doctor, "user") : (Element) doctor.appendChild(doc.createElement("user"));
                    set(user, "get-key-pub", String.valueOf((practice != null ? practice : practiceKey(userId)).id));
                }
                return xml(200, write(data).replace("{base}", baseUrl()));
            }
            case "GET /patient_api/v1/updated_infos": {
                String time = request.getRequestUrl().queryParameter("time");
                long since = time == null || time.isEmpty() ? 0 : Long.parseLong(time);
                LinkedHashSet<Object> types = new LinkedHashSet<>();
                for (Object[] change : account.changes) {
                    if ((long) change[0] >= since) {
                        types.add(change[1]);
                    }
                }
                StringBuilder xml = new StringBuilder("<updated_infos>");
                types.forEach(type -> xml.append("<item>").append(type).append("</item>"));
                return xml(200, xml.append("</updated_infos>").toString());
            }
            case "POST /patient_api/v1/mobiles":
                account.pushTokens.add(form(request).get("mobile[mobile_token]"));
                return xml(201, "<mobile><id>" + account.pushTokens.size() + "</id><mobile-token>" + account.pushTokens.get(account.pushTokens.size() - 1) + "</mobile-token></mobile>");
            case "GET /patient_api/v2/notifications":
                return notifications(account, !"false".equals(request.getRequestUrl().queryParameter("all")));
            case "GET /patient_api/v2/chats": { // all, or (all=false) the unread rows
                boolean all = !"false".equals(request.getRequestUrl().queryParameter("all"));
                return xml(200, list("chats", "chat", account.chats.stream().filter(row -> all || row.get("read-at").isEmpty()).collect(Collectors.toList())));
            }
            case "POST /patient_api/v1/chats": { // a row of the patient, its content encrypted with the key bundle's key when one is named
                Map<String, String> form = multipart(request);
                Map<String, String> row = new LinkedHashMap<>();
                row.put("id", String.valueOf(++nextId));
                row.put("content", form.getOrDefault("chat[content]", ""));
                row.put("created-at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new java.util.Date()));
                row.put("read-at", "");
                row.put("author", child(account.patient(), "id").getTextContent().trim());
                row.put("key_bundle_id", form.getOrDefault("chat[key_bundle_id]", ""));
                row.put("filename", "");
                row.put("filepath", "");
                account.chats.add(row);
                return xml(201, list(null, "chat", List.of(row)));
            }
            case "GET /patient_api/v1/journals": // the logbooks and their entries, as the app sent them
                return xml(200, list("journals", "journal", account.journals.values()));
            case "GET /patient_api/v1/items":
                return xml(200, list("items", "item", account.items.values()));
            case "POST /patient_api/v1/journals":
            case "POST /patient_api/v1/items": {
                Map<String, String> form = form(request), row = new LinkedHashMap<>();
                String kind = call.endsWith("journals") ? "journal" : "item";
                row.put("id", String.valueOf(++nextId));
                form.forEach((field, value) -> row.put(field.substring(kind.length() + 1, field.length() - 1), value));
                (kind.equals("journal") ? account.journals : account.items).put(row.get("id"), row);
                return xml(201, list(null, kind, List.of(row)));
            }
            case "GET /patient_api/v1/therapies": // as the app's other feeds: a list element of therapy elements
                return xml(200, write(child(account.data, "therapies")));
            case "GET /patient_api/v1/studies":
                return json(200, account.studies.toString());
            case "POST /patient_api/v1/form_contents": { // a questionnaire's answers, saved or sent; a sent one stays sent
                JsonObject content = body(request).getAsJsonObject("form_content");
                JsonObject form = studyForm(account, content.has("kid_id") ? content.get("kid_id").getAsLong() : -1, content.get("form_template_id").getAsLong());
                if (form == null) {
                    return json(404, "{\"error\":\"no such form\"}");
                }
                if (!form.has("id") || form.get("id").getAsLong() <= 0) {
                    form.addProperty("id", ++nextId);
                }
                form.add("content", content.get("content"));
                form.addProperty("completed", content.get("completed").getAsBoolean());
                form.addProperty("sent", form.has("sent") && form.get("sent").getAsBoolean() || content.get("sent").getAsBoolean());
                return json(201, "{\"id\":" + form.get("id").getAsLong() + "}");
            }
            case "POST /patient_api/v1/kids":
                return kid(account, null, form(request));
            case "POST /patient_api/v1/tans": { // a TAN for the video consultation of the patient kid_id
                String patient = String.valueOf(form(request).get("kid_id"));
                List<Element> patients = new ArrayList<>(List.of(account.patient()));
                NodeList kids = account.patient().getElementsByTagName("kid");
                for (int i = 0; i < kids.getLength(); i++) {
                    patients.add((Element) kids.item(i));
                }
                for (Element each : patients) {
                    if (child(each, "id").getTextContent().trim().equals(patient)) {
                        String tan = String.format("%08d", RANDOM.nextInt(100000000));
                        tans.put(patient, tan);
                        return xml(201, "<tan><token>" + tan + "</token></tan>");
                    }
                }
                return xml(422, "<message>Unbekannter Patient.</message>");
            }
            default:
                if (call.startsWith("PUT /patient_api/v1/notifications/")) {
                    return notification(account, id, form(request));
                }
                if (call.matches("(PUT|DELETE) /patient_api/v1/(journals|items)/.*")) {
                    Map<String, Map<String, String>> rows = call.contains("/journals/") ? account.journals : account.items;
                    if (!rows.containsKey(id)) {
                        return xml(404, "<message>Nicht gefunden.</message>");
                    }
                    if (call.startsWith("DELETE")) {
                        rows.remove(id);
                        return xml(200, "<message>ok</message>");
                    }
                    String kind = call.contains("/journals/") ? "journal" : "item";
                    form(request).forEach((field, value) -> rows.get(id).put(field.substring(kind.length() + 1, field.length() - 1), value));
                    return xml(200, list(null, kind, List.of(rows.get(id))));
                }
                if (call.startsWith("PUT /patient_api/v1/chats/")) {
                    for (Map<String, String> row : account.chats) {
                        if (row.get("id").equals(id)) {
                            row.put("read-at", form(request).get("[chat]read_at"));
                            return xml(200, list(null, "chat", List.of(row)));
                        }
                    }
                    return xml(404, "<message>Nachricht nicht gefunden.</message>");
                }
                if (call.startsWith("DELETE /patient_api/v1/therapies/")) {
                    NodeList therapies = child(account.data, "therapies").getElementsByTagName("therapy");
                    for (int i = 0; i < therapies.getLength(); i++) {
                        if (child((Element) therapies.item(i), "id").getTextContent().trim().equals(id)) {
                            child(account.data, "therapies").removeChild(therapies.item(i));
                            return xml(200, "<message>ok</message>");
                        }
                    }
                    return xml(404, "<message>Therapie nicht gefunden.</message>");
                }
                if (call.startsWith("GET /patient_api/v1/files/")) {
                    return file(account, request.getRequestUrl().encodedPath());
                }
                if (call.startsWith("PUT /patient_api/v1/participant_statements/")) {
                    return sign(account, id, multipart(request));
                }
                if (call.startsWith("PUT /patient_api/v1/kids/")) {
                    return kid(account, id, form(request));
                }
                if (call.contains("/crypto/")) {
                    return crypto(call, account, request);
                }
                MockResponse settings = settings(call, account, request);
                return settings != null ? settings : xml(404, "<message>Not found: " + call + "</message>");
        }
    }

    /** All the account's notifications, or (all=false) the unread ones; total counts all of them. */
    private static MockResponse notifications(Account account, boolean all) {
        Element answer = (Element) child(account.data, "notifications").cloneNode(true);
        NodeList list = answer.getElementsByTagName("notification");
        answer.setAttribute("total", String.valueOf(list.getLength()));
        for (int i = list.getLength() - 1; i >= 0; i--) {
            if (!all && child((Element) list.item(i), "read").getTextContent().trim().equals("true")) {
                answer.removeChild(list.item(i));
            }
        }
        return xml(200, write(answer));
    }

    /**
     * Property read, confirmed or pushed sets that flag of the notification (of the kid kid_id, when
     * given); confirmed keeps the chosen answer confirm_text. Property cancel deletes it.
     */
    private static MockResponse notification(Account account, String id, Map<String, String> form) {
        String property = String.valueOf(form.get("property")), kid = form.get("kid_id");
        NodeList list = child(account.data, "notifications").getElementsByTagName("notification");
        for (int i = 0; i < list.getLength(); i++) {
            Element notification = (Element) list.item(i);
            Element kidId = child(notification, "kid") == null ? null : child(child(notification, "kid"), "kid_id");
            if (!child(notification, "id").getTextContent().trim().equals(id) || kid != null && kidId != null && !kidId.getTextContent().trim().equals(kid)) {
                continue;
            }
            if (property.equals("cancel")) {
                notification.getParentNode().removeChild(notification);
            } else if (property.equals("read") || property.equals("confirmed") || property.equals("pushed")) {
                set(notification, property, "true");
                if (property.equals("confirmed") && form.containsKey("confirm_text")) {
                    set(notification, "answer", form.get("confirm_text"));
                }
            } else {
                return xml(422, "<message>Unbekannte Eigenschaft: " + property + "</message>");
            }
            return xml(200, write(notification));
        }
        return xml(404, "<message>Not found: notification " + id + "</message>");
    }

    /**
     * The calls without a login: the e-mail PIN and its confirmation token, the password rules, the
     * new account, the doctors (and their booking websites) and the insurances; null for any other call.
     */
    private MockResponse register(String call, RecordedRequest request) {
        switch (call) {
            case "POST /patient_api/v2/patients/email": {
                String email = String.valueOf(form(request).get("email")).trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]+")) {
                    return json(422, "{\"error\":\"Diese E-Mail-Adresse ist ungültig.\"}");
                }
                if (accounts.containsKey(email)) {
                    return json(422, "{\"error\":\"Diese E-Mail-Adresse ist bereits registriert.\"}");
                }
                // No e-mail is sent here. The zero-padded six-digit PIN (0 becomes 000000) is only
                // kept in pins, replacing any earlier one for the address, and a test reads it
                // through mailedPin.
                pins.put(email, String.format("%06d", RANDOM.nextInt(1000000)));
                return json(200, "{\"sent\":true}");
            }
            case "POST /patient_api/v2/patients/confirm_email": {
                Map<String, String> form = form(request);
                String email = String.valueOf(form.get("email")).trim().toLowerCase();
                if (!String.valueOf(form.get("pin")).equals(pins.get(email))) {
                    return xml(422, "<message>Der Code ist falsch.</message>");
                }
                String token = random();
                confirmations.put(token, email);
                return xml(200, "<token>" + token + "</token>");
            }
            case "POST /patient_api/v2/patients/validate_password": {
                String password = String.valueOf(form(request).get("password"));
                StringBuilder errors = new StringBuilder();
                if (password.length() < 8) {
                    errors.append("<error_message>mindestens 8 Zeichen</error_message>");
                }
                if (!password.matches(".*[0-9].*") || !password.matches(".*[A-Za-z].*")) {
                    errors.append("<error_message>Buchstaben und Ziffern</error_message>");
                }
                return xml(200, "<password><valid>" + (errors.length() == 0) + "</valid><error_messages>" + errors + "</error_messages></password>");
            }
            case "POST /patient_api/v2/patients":
                return createAccount(form(request));
            case "POST /patient_api/v2/patients/password_reset": {
                String email = String.valueOf(form(request).get("email")).trim().toLowerCase();
                if (accounts.containsKey(email)) {
                    // The reset token is only kept for mailedResetLink and is not mailed; an
                    // address without an account still gets 200, and nothing is kept for it.
                    resets.put(email, random());
                }
                return xml(200, "<ok/>");
            }
            case "GET /patient_api/v1/doctors": {
                String type = request.getRequestUrl().queryParameter("doctor_type");
                Element list = (Element) doctors.getDocumentElement().cloneNode(true);
                NodeList all = list.getElementsByTagName("doctor");
                for (int i = all.getLength() - 1; i >= 0; i--) {
                    if (type != null && !((Element) all.item(i)).getAttribute("type").equals(type)) {
                        list.removeChild(all.item(i));
                    }
                }
                return xml(200, write(list));
            }
            case "POST /qr.xml": {
                Map<String, String> form = form(request);
                for (Account account : accounts.values()) {
                    if (child(account.patient(), "id").getTextContent().trim().equals(form.get("patient_id"))
                            && child(account.patient(), "token").getTextContent().trim().equals(form.get("patient_token"))
                            && String.valueOf(request.getHeader("Authorization")).startsWith("Basic ")) {
                        // The key is kept for mailedSecurityKey instead of being mailed. Of the
                        // Authorization header only the Basic scheme is looked at; its credentials
                        // are not checked here.
                        mailedKeys.put(child(account.patient(), "email").getTextContent().trim().toLowerCase(), form.get("qr_string"));
                        return xml(200, "<ok/>");
                    }
                }
                return xml(403, "<message>Unbekannter Patient.</message>");
            }
            case "GET /cable": { // the video consultation's line, for the patient id and token
                okhttp3.HttpUrl url = request.getRequestUrl();
                for (Account account : accounts.values()) {
                    if (child(account.patient(), "id").getTextContent().trim().equals(url.queryParameter("patient[id]"))
                            && child(account.patient(), "token").getTextContent().trim().equals(url.queryParameter("patient[token]"))) {
                        cable = new Cable();
                        return new MockResponse().withWebSocketUpgrade(cable);
                    }
                }
                return xml(401, "<message>Unbekannter Patient.</message>");
            }
            case "GET /insurances.xml":
                return xml(200, write(insurances.getDocumentElement()));
            case "GET /news.xml": // the news feed, with the pictures' address
                return xml(200, write(news.getDocumentElement()).replace("{base}", baseUrl())).setHeader("Content-Type", "application/rss+xml; charset=utf-8");
            default:
                if (call.startsWith("GET /news/") && call.endsWith(".png")) { // a news item's picture
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(picture(call));
                }
                if (call.startsWith("GET /booking/")) { // a doctor's booking website
                    Element doctor = doctor("id", call.substring(call.lastIndexOf('/') + 1));
                    return doctor == null ? xml(404, "<message>Diese Praxis gibt es nicht.</message>") : new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                            .setBody("<html><body><h1>Online-Terminbuchung</h1><p>" + doctor.getAttribute("n") + "</p><p>Bitte wählen Sie einen freien Termin.</p></body></html>");
                }
                if (call.startsWith("GET /patient_api/v1/doctors/")) {
                    Element doctor = doctor("id", call.substring(call.lastIndexOf('/') + 1));
                    return doctor == null ? xml(404, "<message>Diese Praxis gibt es nicht.</message>") : xml(200, write(doctor));
                }
                return null;
        }
    }

    /** The doctor of doctors.xml whose attribute has the value, or null. */
    private Element doctor(String attribute, String value) {
        NodeList all = doctors.getElementsByTagName("doctor");
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).getAttribute(attribute).equals(value)) {
                return (Element) all.item(i);
            }
        }
        return null;
    }

    /** A new account for the confirmed e-mail address, with the doctor of the user id patient[user_id]. */
    private MockResponse createAccount(Map<String, String> form) {
        String email = confirmations.get(String.valueOf(form.get("email_confirmation_token")));
        Element doctor = doctor("u_id", String.valueOf(form.get("patient[user_id]")));
        if (email == null || !email.equals(String.valueOf(form.get("patient[email]")).trim().toLowerCase())) {
            return xml(422, "<message>Bitte bestätigen Sie zuerst Ihre E-Mail-Adresse.</message>");
        }
        if (doctor == null) {
            return xml(422, "<message>Bitte wählen Sie eine Praxis.</message>");
        }
        String id = String.valueOf(4800 + accounts.size());
        Element data = doc.createElement("account");
        data.setAttribute("password", form.get("patient[password]"));
        set(data, "patient_id", id);
        set(data, "mobile_id", String.valueOf(31 + accounts.size())); // numbered on from accounts.xml's
        Element patient = (Element) data.appendChild(doc.createElement("patient"));
        set(patient, "first-name", form.get("patient[first_name]"));
        set(patient, "last-name", form.get("patient[last_name]"));
        set(patient, "email", email);
        set(patient, "mobile", form.getOrDefault("patient[mobile]", ""));
        set(patient, "id", id);
        set(patient, "token", random());
        set(patient, "kids-relation", form.getOrDefault("patient[kids_relation]", ""));
        set(patient, "verified", "false");
        set(patient, "email-confirmed", "true");
        data.appendChild(ownDoctor(doctor));
        add(new Account(data));
        confirmations.values().remove(email);
        return xml(201, "<patient><id>" + id + "</id></patient>");
    }

    /** A new patient (kid) of the account, or (with its id) a changed one, from the kid[...] fields. */
    private static MockResponse kid(Account account, String id, Map<String, String> form) {
        Document owner = account.data.getOwnerDocument();
        Element kids = child(account.patient(), "kids"), kid = null;
        if (kids == null) {
            kids = (Element) account.patient().appendChild(owner.createElement("kids"));
        }
        NodeList list = kids.getElementsByTagName("kid");
        for (int i = 0; i < list.getLength() && id != null; i++) {
            kid = child((Element) list.item(i), "id").getTextContent().trim().equals(id) ? (Element) list.item(i) : kid;
        }
        if (id != null && kid == null) {
            return xml(404, "<message>Not found: kid " + id + "</message>");
        }
        if (kid == null) {
            kid = (Element) kids.appendChild(owner.createElement("kid"));
            set(kid, "id", child(account.data, "patient_id").getTextContent().trim() + "0" + list.getLength());
        }
        if (child(kid, "insurance") == null) {
            set((Element) kid.appendChild(owner.createElement("insurance")), "id", "");
        }
        for (String[] field : new String[][]{{"first_name", "first-name"}, {"last_name", "last-name"}, {"birthday", "birthday"}, {"sex", "sex"},
                {"patient_relation", "patient-relation"}, {"insurance_number", "insurance-number"}, {"due_date", "due-date"}}) {
            set(kid, field[1], form.getOrDefault("kid[" + field[0] + "]", ""));
        }
        set(child(kid, "insurance"), "id", form.getOrDefault("kid[insurance_id]", ""));
        if (form.containsKey("kid[properties]")) { // the patient's properties, as the app encrypted them
            set(kid, "properties", form.get("kid[properties]"));
        }
        account.changes.add(new Object[]{now(), "Account"});
        return xml(id == null ? 201 : 200, write(kid));
    }

    /**
     * The settings of the account: its doctor, the practice's verification codes, a pending new
     * e-mail address, the password, the holder's data and the deletion of the account; null for
     * any other call.
     */
    private MockResponse settings(String call, Account account, RecordedRequest request) {
        Element patient = account.patient();
        String password = account.data.getAttribute("password");
        switch (call) {
            case "POST /patient_api/v1/doctors/change": {
                Element doctor = doctor("u_id", String.valueOf(form(request).get("id")));
                if (doctor == null) {
                    return xml(422, "<message>Diese Praxis gibt es nicht.</message>");
                }
                account.data.replaceChild(ownDoctor(doctor), child(account.data, "doctor"));
                break;
            }
            case "POST /patient_api/v1/verifications": {
                String code = String.valueOf(form(request).get("code")).trim();
                Element verified = code.equals(account.data.getAttribute("verification-code")) ? patient : null;
                NodeList kids = account.data.getElementsByTagName("kid");
                for (int i = 0; i < kids.getLength(); i++) {
                    verified = code.equals(((Element) kids.item(i)).getAttribute("verification-code")) ? (Element) kids.item(i) : verified;
                }
                if (code.isEmpty() || verified == null) {
                    return xml(422, "<message>Dieser Code ist ungültig.</message>");
                }
                set(verified, "praxis-verified", "true");
                break;
            }
            case "POST /patient_api/v1/patients/change_email": {
                Map<String, String> form = form(request);
                String email = String.valueOf(form.get("patient[email]")).trim().toLowerCase();
                if (!password.equals(form.get("patient[current_password]"))) {
                    return xml(422, "<message>Das Passwort ist falsch.</message>");
                }
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]+") || accounts.containsKey(email)) {
                    return xml(422, "<message>Diese E-Mail-Adresse kann nicht verwendet werden.</message>");
                }
                set(patient, "pending-email", email);
                break;
            }
            case "POST /patient_api/v1/patients/confirmation":
                if (!String.valueOf(form(request).get("patient[email]")).equalsIgnoreCase(child(patient, "pending-email").getTextContent())) {
                    return xml(422, "<message>Für diese Adresse steht keine Bestätigung aus.</message>");
                }
                break;
            case "DELETE /patient_api/v1/patients/pending_email":
                set(patient, "pending-email", "null");
                break;
            case "POST /patient_api/v1/patients/change_password": {
                Map<String, String> form = form(request);
                if (!password.equals(form.get("patient[current_password]"))) {
                    return xml(422, "<message>Das aktuelle Passwort ist falsch.</message>");
                }
                account.data.setAttribute("password", form.get("patient[password]"));
                break;
            }
            case "PUT /patient_api/v1/patients": {
                Map<String, String> form = form(request);
                for (String field : new String[]{"first_name", "last_name", "mobile"}) {
                    set(patient, field.replace('_', '-'), form.getOrDefault("patient[" + field + "]", ""));
                }
                if (form.containsKey("patient[properties]")) { // the holder's properties, as the app encrypted them
                    set(patient, "properties", form.get("patient[properties]"));
                }
                break;
            }
            case "DELETE /patient_api/v1/patients":
                if (!password.equals(multipart(request).get("password"))) {
                    return xml(422, "<message>Das Passwort ist falsch.</message>");
                }
                accounts.values().remove(account);
                byAccess.values().removeIf(t -> t.account == account);
                byRefresh.values().removeIf(t -> t.account == account);
                return new MockResponse().setResponseCode(204);
            default:
                return null;
        }
        account.changes.add(new Object[]{now(), "Account"});
        return xml(200, "<ok/>");
    }

    /**
     * The end-to-end keys: the patient's key pair (the private key as the app encrypted it), the
     * practice users' public keys (made here, as the practice's software would), revocations, key
     * bundles and the wrapped keys in them.
     */
    private MockResponse crypto(String call, Account account, RecordedRequest request) {
        okhttp3.HttpUrl url = request.getRequestUrl();
        String patient = child(account.patient(), "id").getTextContent().trim();
        PublicKey own = currentKey("Patient", patient);
        JsonObject answer = new JsonObject();
        switch (call) {
            case "GET /patient_api/v1/crypto/private_keys":
                if (own == null) {
                    answer.add("keypair", JsonNull.INSTANCE);
                } else {
                    JsonObject keypair = new JsonObject(), privateKey = new JsonObject();
                    privateKey.addProperty("ciphertext", own.privateKey);
                    keypair.add("private_key", privateKey);
                    keypair.add("public_key", publicKey(own, "key"));
                    answer.add("keypair", keypair);
                }
                break;
            case "POST /patient_api/v1/crypto/private_keys": {
                JsonObject keypair = body(request).getAsJsonObject("keypair");
                if (own != null) {
                    answer.addProperty("success", false);
                    JsonArray errors = new JsonArray();
                    errors.add("Owner already has a non-revoked key!");
                    answer.add("technical_errors", errors);
                } else {
                    own = new PublicKey(++nextId, "Patient", patient, keypair.get("public_key").getAsString(),
                            keypair.getAsJsonObject("private_key").get("ciphertext").getAsString());
                    publicKeys.add(own);
                    answer.addProperty("success", true);
                    answer.add("public_key", publicKey(own, "key"));
                }
                break;
            }
            case "GET /patient_api/v1/crypto/public_keys/by_owner": {
                String type = url.queryParameter("owner[type]"), id = url.queryParameter("owner[id]");
                PublicKey key = currentKey(type, id);
                if (key == null && "User".equals(type) && doctor("u_id", id) != null) {
                    key = practiceKey(id);
                }
                answer.addProperty("success", key != null);
                if (key != null) {
                    answer.add("public_key", publicKey(key, "key"));
                }
                break;
            }
            case "GET /patient_api/v2/crypto/public_keys/get_non_revoked": {
                JsonArray keys = new JsonArray();
                publicKeys.stream().filter(k -> !k.revoked && k.ownerType.equals("Patient") && k.ownerId.equals(patient)).forEach(k -> keys.add(publicKey(k, "key")));
                answer.add("public_keys", keys);
                break;
            }
            case "GET /patient_api/v1/crypto/public_keys/set_revoked":
                for (PublicKey key : publicKeys) {
                    if (String.valueOf(key.id).equals(url.queryParameter("id")) && key.ownerId.equals(patient)) {
                        key.revoked = true;
                        account.changes.add(new Object[]{now(), "Crypto::PublicKey"});
                    }
                }
                answer.addProperty("success", true);
                break;
            case "POST /patient_api/v1/crypto/key_bundles": {
                Bundle bundle = new Bundle(++nextId, patient);
                for (com.google.gson.JsonElement wrapped : body(request).getAsJsonObject("key_bundle").getAsJsonArray("wrapped_keys")) {
                    bundle.wrapped.put(wrapped.getAsJsonObject().get("public_key_id").getAsLong(), wrapped.getAsJsonObject().get("key_enc").getAsString());
                }
                bundles.add(bundle);
                JsonObject id = new JsonObject();
                id.addProperty("id", bundle.id);
                answer.add("key_bundle", id);
                break;
            }
            case "GET /patient_api/v1/crypto/key_bundles/latest": {
                PublicKey recipient = currentKey(url.queryParameter("recipient[type]"), url.queryParameter("recipient[id]"));
                for (Bundle bundle : bundles) {
                    if (own != null && recipient != null && bundle.ownerId.equals(patient) && bundle.wrapped.containsKey(own.id) && bundle.wrapped.containsKey(recipient.id)) {
                        answer = bundle(bundle, own);
                    }
                }
                break;
            }
            case "POST /patient_api/v1/crypto/add_wrapped_key": {
                JsonObject body = body(request);
                for (Bundle bundle : bundles) {
                    if (bundle.id == body.get("id").getAsLong() && bundle.ownerId.equals(patient)) {
                        JsonObject wrapped = body.getAsJsonObject("wrapped_key");
                        bundle.wrapped.put(wrapped.get("public_key_id").getAsLong(), wrapped.get("key_enc").getAsString());
                    }
                }
                answer.addProperty("success", true);
                break;
            }
            case "GET /patient_api/v1/crypto/crypto/partner_need_reencryption": {
                PublicKey partner = currentKey(url.queryParameter("partner_type"), url.queryParameter("partner_id"));
                if (partner == null && doctor("u_id", url.queryParameter("partner_id")) != null) {
                    partner = practiceKey(url.queryParameter("partner_id"));
                }
                JsonArray missing = new JsonArray();
                for (Bundle bundle : bundles) {
                    if (own != null && partner != null && bundle.ownerId.equals(patient) && bundle.wrapped.containsKey(own.id) && !bundle.wrapped.containsKey(partner.id)) {
                        JsonObject parcel = new JsonObject(), wrapped = new JsonObject();
                        parcel.addProperty("key_bundle_id", bundle.id);
                        wrapped.addProperty("public_key_id", own.id);
                        wrapped.addProperty("key_enc", bundle.wrapped.get(own.id));
                        parcel.add("requester_wrapped_key", wrapped);
                        missing.add(parcel);
                    }
                }
                answer.addProperty("success", partner != null);
                if (partner != null) {
                    answer.add("partner_public_key", publicKey(partner, "key_pub"));
                }
                answer.add("requester_key_bundles", missing);
                answer.add("partner_key_bundles", new JsonArray());
                break;
            }
            default:
                if (call.startsWith("GET /patient_api/v1/crypto/key_bundles/")) {
                    String id = call.substring(call.lastIndexOf('/') + 1);
                    for (Bundle bundle : bundles) {
                        if (String.valueOf(bundle.id).equals(id) && bundle.ownerId.equals(patient) && own != null && bundle.wrapped.containsKey(own.id)) {
                            return json(200, bundle(bundle, own).toString());
                        }
                    }
                    return json(404, "{\"error\":\"Not found: key bundle " + id + "\"}");
                }
                return xml(404, "<message>Not found: " + call + "</message>");
        }
        return json(200, answer.toString());
    }

    private PublicKey currentKey(String ownerType, String ownerId) {
        PublicKey current = null;
        for (PublicKey key : publicKeys) {
            current = !key.revoked && key.ownerType.equals(ownerType) && key.ownerId.equals(ownerId) ? key : current;
        }
        return current;
    }

    /** A new key pair of the practice's user; the stand-in keeps its private key, as the practice's software does. */
    private PublicKey practiceKey(String userId) {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            java.security.KeyPair pair = generator.generateKeyPair();
            String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(pair.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----";
            PublicKey key = new PublicKey(++nextId, "User", userId, pem, null);
            publicKeys.add(key);
            practicePrivateKeys.put(key.id, pair.getPrivate());
            return key;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject publicKey(PublicKey key, String keyField) {
        JsonObject json = new JsonObject();
        json.addProperty("id", key.id);
        json.addProperty(keyField, key.pem);
        return json;
    }

    private static JsonObject bundle(Bundle bundle, PublicKey own) {
        JsonObject json = new JsonObject(), keyBundle = new JsonObject(), wrapped = new JsonObject();
        keyBundle.addProperty("id", bundle.id);
        keyBundle.addProperty("owner_type", "Patient");
        wrapped.addProperty("key_enc", bundle.wrapped.get(own.id));
        wrapped.addProperty("updated_at", bundle.updatedAt);
        wrapped.addProperty("public_key_id", own.id);
        json.add("key_bundle", keyBundle);
        json.add("wrapped_key", wrapped);
        return json;
    }

    private static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    /** The account's doctor element for a doctor of doctors.xml, with its practice's address ("street, zip city"), phone and website. */
    private Element ownDoctor(Element doctor) {
        Element own = doc.createElement("doctor");
        set(own, "id", doctor.getAttribute("id"));
        set(own, "user-id", doctor.getAttribute("u_id"));
        set(own, "name", doctor.getAttribute("n"));
        set(own, "praxis-id", doctor.getAttribute("p_id"));
        set(own, "phone", child(doctor, "phone").getTextContent().trim());
        set(own, "url", child(doctor, "url").getTextContent().trim());
        String[] street = child(doctor, "a").getTextContent().trim().split(", ", 2), place = street[1].split(" ", 2);
        Element address = (Element) own.appendChild(doc.createElement("addresses")).appendChild(doc.createElement("address"));
        set(address, "zip", place[0]);
        set(address, "street", street[0]);
        set(address, "city", place[1]);
        return own;
    }

    /** A file attached to one of the account's notifications: a small PDF that names it. */
    private static MockResponse file(Account account, String path) {
        NodeList urls = child(account.data, "notifications").getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
            if (urls.item(i).getTextContent().trim().equals(path)) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                return new MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4\n% " + name + "\n%%EOF\n");
            }
        }
        return xml(404, "<message>Not found: " + path + "</message>");
    }

    /**
     * Signs the account's participant statement: it keeps the signature's date and place. A
     * contract that needs a signature refuses an upload without the signature's image.
     */
    private MockResponse sign(Account account, String id, Map<String, String> form) {
        NodeList list = account.data.getElementsByTagName("participant-statement");
        for (int i = 0; i < list.getLength(); i++) {
            Element statement = (Element) list.item(i);
            if (!child(statement, "id").getTextContent().trim().equals(id)) {
                continue;
            }
            String signature = form.get("participant_statement[signature]");
            if (child(child(statement, "contract"), "need-signature").getTextContent().trim().equals("true") && (signature == null || !signature.startsWith("\u0089PNG"))) {
                return xml(422, "<message>Bitte unterschreiben Sie den Vertrag.</message>");
            }
            set(statement, "signature-date", String.valueOf(form.get("participant_statement[signature_date]")));
            set(statement, "signature-location", form.getOrDefault("participant_statement[signature_location]", ""));
            account.changes.add(new Object[]{now(), "Account"});
            return xml(200, write(statement));
        }
        return xml(404, "<message>Not found: participant statement " + id + "</message>");
    }

    private static void set(Element parent, String tag, String text) {
        Element field = child(parent, tag);
        if (field == null) {
            field = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
        }
        field.setTextContent(text);
    }

    private MockResponse token(Map<String, String> form) {
        Account account;
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals("password")) {
            account = accounts.get(String.valueOf(form.get("email")).toLowerCase());
            if (account == null || !account.data.getAttribute("password").equals(form.get("password"))) {
                return oauthError(400, "invalid_grant", WRONG_LOGIN);
            }
        } else if (grant.equals("refresh_token")) {
            Token used = byRefresh.remove(String.valueOf(form.get("refresh_token")));
            if (used == null) {
                return oauthError(400, "invalid_grant", INVALID_REFRESH);
            }
            byAccess.remove(used.access);
            account = used.account;
        } else {
            return oauthError(400, "unsupported_grant_type", "Die Anmeldeart " + grant + " wird nicht unterstützt.");
        }
        Token token = new Token(account, expiresIn);
        byAccess.put(token.access, token);
        byRefresh.put(token.refresh, token);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"access_token\":\"" + token.access + "\",\"token_type\":\"Bearer\",\"expires_in\":" + token.expiresIn
                        + ",\"refresh_token\":\"" + token.refresh + "\",\"created_at\":" + token.createdAt + "}");
    }

    private void add(Account account) {
        accounts.put(child(account.patient(), "email").getTextContent().trim().toLowerCase(), account);
        account.changes.add(new Object[]{now(), "Account"});
    }

    private Account account(String email) {
        Account account = accounts.get(email.toLowerCase());
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return account;
    }

    private static Element child(Element parent, String tag) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(tag)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static MockResponse oauthError(int code, String error, String description) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody("{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse xml(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/xml; charset=utf-8").setBody(body);
    }

    private static String write(Node node) {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by name; a file part's bytes as ISO-8859-1 text. */
    private static Map<String, String> multipart(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(request.getBody(), MediaType.get(request.getHeader("Content-Type")).parameter("boundary"))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                String name = disposition.replaceAll(".*\\bname=\"([^\"]*)\".*", "$1");
                form.put(name, part.body().readString(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return form;
    }

    /** A news picture: a plain square whose colour the name gives. */
    private static okio.Buffer picture(String name) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new java.awt.Color(0x1A73B8 ^ (name.hashCode() & 0x3F3F3F)));
        graphics.fillRect(0, 0, 120, 120);
        okio.Buffer png = new okio.Buffer();
        try {
            javax.imageio.ImageIO.write(image, "png", png.outputStream());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png;
    }

    private static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
