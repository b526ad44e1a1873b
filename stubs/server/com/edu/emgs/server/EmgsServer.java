// Plain stand-in for the EMGS servers, which can't be had here: it answers the app's own https
// URLs in the test JVM from the records of stubs/server-data.json. Compiled for the tests only.
package com.edu.emgs.server;

import com.edu.emgs.component.Tools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EMGS services on 127.0.0.1:443 (stubs/hosts points the app's hosts here): the students,
 * applications and clinics of the data file, and the tokens, codes, mails, feedback and check-ins
 * it makes or receives while it runs. Tests call start() in @Before (Robolectric installs
 * Conscrypt per test, and a server on SunJSSE fails its handshakes once it is there) and read
 * outbox(), feedback() and checkins().
 */
public class EmgsServer {

    private static final Set<String> CHECKIN_TYPES = Set.of("isac", "iso", "clinic", "airport_liaison");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String[] STUDENT_FIELDS = {"fullname", "travel_doc_no", "dob", "gender",
            "nationality_label", "ihe_id", "ihe_name", "ihe_addr", "ihe_city", "ihe_postcode", "ihe_state",
            "expired_on", "student_id", "insurance", "insurance_amount", "insurance_started_on",
            "insurance_voided_on", "mc_status", "mc_what_todo", "mc_at", "photo", "course_name",
            "student_pass_number"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static JSONObject data;
    /** Issued validation tokens: token -> "NAT|PASSPORT" of the student it was issued for. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Email registrations: "NAT|PASSPORT" -> {email, code}. */
    private static final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    private static final List<JSONObject> outbox = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> checkins = new CopyOnWriteArrayList<>();

    /**
     * Loads the records and serves them, unless this copy of the class is already serving. A
     * server left by another Robolectric sandbox's copy of this class is stopped first, since only
     * one can bind 443.
     */
    public static synchronized void start() throws Exception {
        if (server != null && System.getProperties().get(EmgsServer.class.getName()) == server) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8));
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            s.put("photo", portrait(s.getString("travel_doc_no")));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Object old = System.getProperties().get(EmgsServer.class.getName());
        if (old instanceof HttpServer) ((HttpServer) old).stop(0);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", EmgsServer::handle);
        server.start();
        System.getProperties().put(EmgsServer.class.getName(), server);
    }

    /** The mails sent: {to, code}, oldest first. */
    public static List<JSONObject> outbox() {
        return outbox;
    }

    /** The feedback requests received, as sent. */
    public static List<JSONObject> feedback() {
        return feedback;
    }

    /** The check-ins accepted: the form fields and their checkin_id. */
    public static List<JSONObject> checkins() {
        return checkins;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String reply;
        int code = 200;
        try {
            Object result = switch (path) {
                case "/apis/validation" -> validation(new JSONObject(body));
                case "/apis/verification" -> verification(new JSONObject(body));
                case "/apis/registration" -> registration(new JSONObject(body));
                case "/apis/student-info-edit" -> infoEdit(new JSONObject(body));
                case "/apis/clinics" -> new JSONObject().put("clinic", data.getJSONArray("clinics"));
                case "/apis/feedback" -> feedback(new JSONObject(body));
                case "/apis/verification-id" -> verificationId(new JSONObject(body));
                case "/apis/infoStudent.php" -> info(query);
                case "/mobileApi/checkin" -> checkin(form(body));
                case "/faceverify" -> faceVerify(new JSONObject(body));
                case "/maps/directions/xml" -> directions(query);
                default -> path.startsWith("/apis/v2/status/") ? status(path.substring(16).split("/")) : null;
            };
            reply = result == null ? null : result.toString();
            if (result == null) code = 404;
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reply = null;
            code = 400;
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (path.endsWith("/xml") ? "text/xml" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** compound_data: enc("appkey||natCode||PASSPORT||maker||model||serial||os||deviceId||WxH||dpi"). */
    private static JSONObject validation(JSONObject request) throws JSONException {
        String[] f = fields(request.optString("compound_data"), 10);
        if (f == null || !contains(data.getJSONArray("app_keys"), f[0])) {
            return invalid("Validation failed", "This request could not be validated. Please update the app and try again.");
        }
        String token = new BigInteger(128, RANDOM).toString(16);
        tokens.put(token, key(f[1], f[2]));
        return new JSONObject().put("isValid", true).put("token", token);
    }

    /** nationality, travel_doc_no, caller and token, each enc(...); a token is good once. */
    private static JSONObject verification(JSONObject request) throws JSONException {
        String nat = Tools.decrypt(request.optString("nationality"));
        String passport = Tools.decrypt(request.optString("travel_doc_no"));
        String token = Tools.decrypt(request.optString("token"));
        JSONObject s = student("nationality", nat, "travel_doc_no", passport);
        String owner = token == null ? null : tokens.remove(token);
        if (s == null || !key(nat, passport).equals(owner)) {
            return new JSONObject().put("found", false).put("message_title", Tools.encrypt("Student not found"))
                    .put("message_details", Tools.encrypt("No student matches this nationality and passport number."));
        }
        if (LocalDate.parse(s.getString("expired_on"), DMY).isBefore(LocalDate.now())) {
            return new JSONObject().put("found", true).put("error", "expired");
        }
        JSONObject student = new JSONObject(s, STUDENT_FIELDS)
                .put("app_id", s.getJSONObject("application").getString("applicant_id"));
        return new JSONObject().put("found", true).put("student", student);
    }

    /** compound_data: enc("fullname||natCode||passport||email"); the new code is mailed. */
    private static JSONObject registration(JSONObject request) throws JSONException {
        String[] f = fields(request.optString("compound_data"), 4);
        if (f == null || !EMAIL.matcher(f[3]).matches()) {
            return invalid("Invalid email", "Please enter a valid email address.");
        }
        if (student("nationality", f[1], "travel_doc_no", f[2]) == null) {
            return invalid("Student not found", "No student matches this nationality and passport number.");
        }
        String code = mail(f[3]);
        registrations.put(key(f[1], f[2]), new JSONObject().put("email", f[3]).put("code", code));
        return new JSONObject().put("isValid", true).put("email_id_verification_code", code);
    }

    /** Moves a registration to newemail when oldemail and passcode match it, with a new code. */
    private static JSONObject infoEdit(JSONObject request) throws JSONException {
        JSONObject registration = registrations.get(key(request.optString("nationality"), request.optString("passport")));
        String email = request.optString("newemail");
        if (registration == null || !registration.getString("email").equalsIgnoreCase(request.optString("oldemail"))
                || !registration.getString("code").equals(request.optString("passcode"))) {
            return invalid("Registration not found", "No registration matches this email and passcode.");
        }
        if (!EMAIL.matcher(email).matches()) {
            return invalid("Invalid email", "Please enter a valid email address.");
        }
        String code = mail(email);
        registration.put("email", email).put("code", code);
        return new JSONObject().put("isValid", true).put("email_id_verification_code", code);
    }

    /** {natCode, passport} from the path: the student's application, status history newest first. */
    private static JSONObject status(String[] natAndPassport) throws JSONException {
        JSONObject s = natAndPassport.length == 2
                ? student("nationality", natAndPassport[0], "travel_doc_no", natAndPassport[1]) : null;
        if (s == null) {
            return invalid("No application found", "No application matches this nationality and passport number.");
        }
        JSONObject a = s.getJSONObject("application");
        List<JSONObject> history = new ArrayList<>();
        JSONArray h = a.getJSONArray("status_historys");
        for (int i = 0; i < h.length(); i++) history.add(h.getJSONObject(i));
        history.sort(Comparator.comparing((JSONObject e) -> e.optString("created_at")).reversed());
        return new JSONObject(a, new String[] {"applicant_id", "type", "medical_status", "percent_desc", "application_issues"})
                .put("isValid", true).put("applicant_fullname", s.getString("fullname"))
                .put("applicant_traveldocno", s.getString("travel_doc_no")).put("status_historys", new JSONArray(history));
    }

    private static JSONObject feedback(JSONObject request) throws JSONException {
        feedback.add(request);
        return new JSONObject().put("response", "Thank you, " + request.optString("name")
                + ". We have received your message and will reply to " + request.optString("email") + ".");
    }

    /** verificationRequestData: enc("email||name||passport||natCode||passRef"); the ID is mailed. */
    private static JSONObject verificationId(JSONObject request) throws JSONException {
        String[] f = fields(request.optString("verificationRequestData"), 5);
        JSONObject s = f == null ? null : student("nationality", f[3], "travel_doc_no", f[2]);
        if (s == null || !EMAIL.matcher(f[0]).matches() || !s.getString("jim_application_id").equalsIgnoreCase(f[4])) {
            return invalid("Student not found", "No student matches these details and student pass reference number.");
        }
        mail(f[0]);
        return new JSONObject().put("isValid", true).put("message_title", "Verification ID sent")
                .put("message_details", "Your verification ID has been sent to " + f[0] + ".");
    }

    /** GET ?nationality=&passport=&p= with a known password: the student's record. */
    private static JSONObject info(Map<String, String> query) throws JSONException {
        JSONObject s = contains(data.getJSONArray("info_passwords"), query.get("p"))
                ? student("nationality", query.get("nationality"), "travel_doc_no", query.get("passport")) : null;
        if (s == null) {
            return new JSONObject().put("error", "No student record found");
        }
        return new JSONObject(s, new String[] {"fullname", "travel_doc_no", "course_name", "ihe_name",
                "mc_application_id", "jim_application_id", "photo", "nationality"})
                .put("entity_id", s.getString("student_id")).put("gender", "MALE".equals(s.getString("gender")) ? "1" : "2");
    }

    /**
     * The check-in form. secure_hash must be md5(consumer_id + travel_doc_no + student_id +
     * checkin_at), else the reply hands that hash back as calchash.
     */
    private static JSONObject checkin(Map<String, String> form) throws JSONException {
        JSONObject s = student("travel_doc_no", form.get("travel_doc_no"), "student_id", form.get("student_id"));
        if (s == null) {
            return new JSONObject().put("message", "Invalid travel_doc_no or student_id");
        }
        String type;
        try {
            type = new JSONObject(form.getOrDefault("qr_text", "")).optString("type");
        } catch (JSONException e) {
            type = "";
        }
        if (!CHECKIN_TYPES.contains(type)) {
            return new JSONObject().put("message", "Invalid QR Code, not for check-in");
        }
        String hash = Tools.md5(form.get("consumer_id") + form.get("travel_doc_no") + form.get("student_id") + form.get("checkin_at"));
        if (!hash.equals(form.get("secure_hash"))) {
            return new JSONObject().put("calchash", hash);
        }
        int id = checkins.size() + 1;
        checkins.add(new JSONObject(form).put("checkin_id", id));
        return new JSONObject().put("checkin_id", id).put("certificate", String.format(Locale.US, "EMGS-CI-%06d", id))
                .put("health", s.getString("health"));
    }

    /**
     * Compares the selfie with the student's photo by an 8x8 average hash (score from the
     * Hamming distance); a flat selfie (little contrast, e.g. a covered camera) is not live.
     */
    private static JSONObject faceVerify(JSONObject request) throws JSONException {
        BufferedImage selfie = image(request.optString("selfy"));
        BufferedImage photo = image(request.optString("photo2verify"));
        if (selfie == null || photo == null) {
            return new JSONObject().put("status", "error").put("message", "Unreadable picture: send both as Base64 JPEG");
        }
        double[] cells = cells(selfie);
        double mean = mean(cells), spread = 0;
        for (double c : cells) spread += (c - mean) * (c - mean);
        double spoof = Math.max(0, 1 - Math.sqrt(spread / 64) / 16);
        int distance = Long.bitCount(averageHash(cells) ^ averageHash(cells(photo)));
        boolean live = spoof < 0.5, match = distance <= 10;
        JSONObject reply = new JSONObject().put("liveFaceDetected", String.valueOf(live))
                .put("photoMatch", String.valueOf(match)).put("photoMatchScore", 100 - distance * 100 / 64)
                .put("spoofConfidence", Math.round(spoof * 100) / 100.0);
        if (!live) reply.put("liveness_error", "No live face detected");
        if (!match) reply.put("photoMatch_error", "The face does not match the student's photo");
        return reply;
    }

    /** ?origin=LAT,LNG&destination=LAT,LNG: a driving route along the grid, north/south then east/west. */
    private static String directions(Map<String, String> query) {
        // Unlike Google's Directions service, which reports a missing origin or destination as the
        // status INVALID_REQUEST, this stub throws when either parameter is missing or not a
        // number, and handle then answers 400 with an empty body.
        String[] from = query.get("origin").split(","), to = query.get("destination").split(",");
        // Unlike Google's Directions service, which follows roads and gives each step a distance,
        // duration and polyline, this stub always answers OK with two straight steps and nothing
        // else. For example, origin 3.1,101.6 and destination 3.2,101.7 give the points
        // (3.1,101.6), (3.2,101.6) and (3.2,101.7). The first step changes only the latitude and
        // the second only the longitude.
        double[][] points = {
                {Double.parseDouble(from[0]), Double.parseDouble(from[1])},
                {Double.parseDouble(to[0]), Double.parseDouble(from[1])},
                {Double.parseDouble(to[0]), Double.parseDouble(to[1])}};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status><route><leg>");
        for (int i = 0; i < 2; i++) {
            // %f writes six decimals, so 3.1 becomes 3.100000; Locale.US keeps the decimal point a
            // dot.
            xml.append(String.format(Locale.US, "<step><start_location><lat>%f</lat><lng>%f</lng></start_location>"
                    + "<end_location><lat>%f</lat><lng>%f</lng></end_location></step>",
                    points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]));
        }
        return xml.append("</leg></route></DirectionsResponse>").toString();
    }

    /** The student whose two fields equal the values (case and outer blanks ignored), or null. */
    private static JSONObject student(String field1, String value1, String field2, String value2) throws JSONException {
        JSONArray students = data.getJSONArray("students");
        for (int i = 0; value1 != null && value2 != null && i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            if (s.getString(field1).equalsIgnoreCase(value1.trim()) && s.getString(field2).equalsIgnoreCase(value2.trim())) {
                return s;
            }
        }
        return null;
    }

    private static String key(String nat, String passport) {
        return (String.valueOf(nat).trim() + "|" + String.valueOf(passport).trim()).toUpperCase(Locale.US);
    }

    /** The "||"-joined fields of an enc(...) text when there are n, none empty; else null. */
    private static String[] fields(String encrypted, int n) {
        String plain = Tools.decrypt(encrypted);
        String[] f = plain == null ? new String[0] : plain.split("\\|\\|", -1);
        for (String s : f) if (s.trim().isEmpty()) return null;
        return f.length == n ? f : null;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) if (values.getString(i).equals(value)) return true;
        return false;
    }

    private static JSONObject invalid(String title, String details) throws JSONException {
        return new JSONObject().put("isValid", false).put("message_title", title).put("message_details", details);
    }

    /** Mails a new six-digit code to the address (kept in the outbox) and returns it. */
    private static String mail(String to) throws JSONException {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        outbox.add(new JSONObject().put("to", to).put("code", code));
        return code;
    }

    /** A form or query string's decoded fields; a trailing '&' is fine. */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static BufferedImage image(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The mean grey level of each of the picture's 8x8 blocks. */
    private static double[] cells(BufferedImage image) {
        double[] sum = new double[64];
        int[] count = new int[64];
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y), cell = y * 8 / h * 8 + x * 8 / w;
                sum[cell] += ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000.0;
                count[cell]++;
            }
        }
        for (int i = 0; i < 64; i++) sum[i] /= Math.max(1, count[i]);
        return sum;
    }

    private static double mean(double[] values) {
        double total = 0;
        for (double v : values) total += v;
        return total / values.length;
    }

    /** One bit per block: set when the block is brighter than the picture's mean. */
    private static long averageHash(double[] cells) {
        double mean = mean(cells);
        long hash = 0;
        for (int i = 0; i < 64; i++) if (cells[i] > mean) hash |= 1L << i;
        return hash;
    }

    /** The student's ID photo: a plain drawn portrait, laid out from the passport, as Base64 JPEG. */
    private static String portrait(String passport) throws IOException {
        Random r = new Random(passport.hashCode());
        BufferedImage image = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40 + r.nextInt(60), 60 + r.nextInt(60), 120 + r.nextInt(100)));
        g.fillRect(0, 0, 120, 150);
        int x = r.nextInt(50), y = r.nextInt(40), w = 50 + r.nextInt(20);
        g.setColor(new Color(200 + r.nextInt(50), 160 + r.nextInt(40), 120 + r.nextInt(40)));
        g.fillOval(x, y, w, w * 5 / 4);
        g.fillRect(x - 10, y + w * 5 / 4, w + 20, 150);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(x + w / 4 - 4, y + w / 2, 8, 8);
        g.fillOval(x + w * 3 / 4 - 4, y + w / 2, 8, 8);
        g.fillRect(x + w / 3, y + w, w / 3, 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
