// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
//
// Paths (HTTP status is always 200; the outcome is the body's "code"):
//   GET  /Fetchcountrycode.php                         {"Code":"200","result":[{countryName,countryCode}]}
// V5 (JSON; headers DBNAME -> "500" when no such organisation, ACCESSTOKEN -> "401" when unknown):
//   POST /V5/user/login                                 {OrganizationName,UserName,Password} -> session
//   GET  /V5/home/data                                  students, subjects, subjectSectionMapping,
//        classSections, accounts, masterEntries, staff, communicationPermissions, signedInStaff,
//        studentInformation
//   GET  /V5/library/eLibrary                           result.eLibrary "[{title,fileType,filePath}]" (a JSON string)
//   PUT  /V5/studentParent/studentTermination           {RegistrationId} cancels a termination
//   POST /V5/subject/subjects                           create -> result.subjects, .subjectSectionMapping
//   PUT  /V5/subject/subjects/{"SubjectId":..}          rename {SubjectName,SubjectAbb} and/or {Class:"S1,S2"}
//   POST /V5/finance/accounts                           create -> result.accounts (all)
//   PUT  /V5/finance/accounts/{"AccountId":..}          update -> result.accounts (all)
//   GET  /V5/onlineExam/onlineExams                     result.onlineExams (the user's, no answers)
//   POST /V5/onlineExam/finishOnlineExam                marks -> result.studentOnlineExamResult (with .sections), answers kept as submittedAnswers (listed); "403" twice
// GET  /files/<name>                                    a file of stubs/files (image/png): the e-library images
// V4 (/V4/Xxx.php?databaseName=<org>&...; numeric code, 511 for an unknown databaseName):
//   ClassApi.php?action=join&session=                   [{ClassId,ClassName,sectionList:[..]}]
//   StudentRegistrationApi.php?action=studentParentGet&data={"Session":..}  current students
//   UpdateFees.php GET data={"filter":{admissionId,session}}   result.fees, result.transportfees
//   UpdateFees.php POST {admissionId,session,remarks,effectiveFrom,fees:[{FeeId,StudentFeeAmount,Assign}]}
//   FeesPayment.php GET data={"filter":{admissionId,session,monthYear}}  result.fees (dues), .paidFeeReciept
//   FeesPayment.php?action=reciept&data={"filter":{TransactionId}}       result.feePaidDetails
//   FeesPayment.php?action=payment POST {admissionId,session,AccountId|AccountName,date,
//        fees:[{FeeId,MonthYear,Amount}]}  -> 201, result {TransactionId,TransactionDate,AmountPaid}
//   ManageAccount.php GET (accounts) / POST {AccountName,OpeningBalance,AccountType,AccountDate} -> 201
//
// A plain socket server, not com.sun.net.httpserver: that one answers 400 to the raw '{' and '"'
// the app puts in its URLs (V5 .../{"SubjectId":..}, V4 data={...}).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SchoolServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final JsonObject state;
    /** stubs/files, served under /files/ (seed filePaths "files/x.png" are made absolute by V5Api). */
    private final Path files;
    /** ACCESSTOKEN -> signed-in user: {"org":name,"userId":..,"session":..}. */
    final Map<String, JsonObject> tokens = new HashMap<>();
    private int nextId = 100;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "school-stub");
        t.setDaemon(true);
        return t;
    });
    private final V5Api v5 = new V5Api(this);
    private final V4Api v4 = new V4Api(this);
    final List<ScreenPaths> screenPaths = List.of(new StudentPaths(this), new ClassSectionPaths(this),
            new FeeSetupPaths(this), new ChatPaths(this));

    /** The first answer of the screen families' paths, or null. */
    JsonObject screenPaths(String api, Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in) {
        for (ScreenPaths paths : screenPaths) {
            JsonObject answer = paths.handle(api, r, path, org, user, session, in);
            if (answer != null) return answer;
        }
        return null;
    }

    private SchoolServer(int port, Path seed) throws IOException {
        state = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        files = seed.toAbsolutePath().normalize().resolveSibling("files");
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "school-stub-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static SchoolServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/seed.json"));
    }

    public static SchoolServer start(int port, Path seed) throws IOException {
        return new SchoolServer(port, seed);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("listening on http://127.0.0.1:" + s.port() + "/");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    /** One parsed request. Keys of headers are lower case. */
    static final class Req {
        String method, path, rawQuery = "", body = "";
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        JsonObject json = new JsonObject();

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        }

        String param(String name) {
            return params.getOrDefault(name, "");
        }

        /** Body fields (JSON or form), then the fields of a data=JSON parameter (its "filter"). */
        JsonObject input() {
            JsonObject in = json.deepCopy();
            String data = params.get("data");
            if (data != null) {
                JsonObject d = parseObject(data);
                if (d.has("filter") && d.get("filter").isJsonObject()) d = d.getAsJsonObject("filter");
                for (Map.Entry<String, JsonElement> e : d.entrySet()) in.add(e.getKey(), e.getValue());
            }
            return in;
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            } catch (RuntimeException rejectedAfterStop) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            Req r = new Req();
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            r.method = line.substring(0, a).toUpperCase(Locale.ROOT);
            String target = b > a ? line.substring(a + 1, b) : line.substring(a + 1);
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            OutputStream out = c.getOutputStream();
            if (r.header("Expect").equalsIgnoreCase("100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            int length = r.header("Content-Length").isEmpty() ? 0 : Integer.parseInt(r.header("Content-Length"));
            r.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            int q = target.indexOf('?');
            r.path = decode(q < 0 ? target : target.substring(0, q), false);
            if (r.path.startsWith("http://") || r.path.startsWith("https://")) r.path = r.path.replaceFirst("^https?://[^/]*", "");
            if (q >= 0) r.rawQuery = target.substring(q + 1);
            parseForm(r.rawQuery, r.params, false);
            Path file = r.path.startsWith("/files/") ? files.resolve(r.path.substring(7)).normalize() : null;
            if (file != null && file.startsWith(files) && Files.isRegularFile(file)) {
                byte[] png = Files.readAllBytes(file);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(png);
                out.flush();
                return;
            }
            String trimmed = r.body.trim();
            if (trimmed.startsWith("{")) {
                r.json = parseObject(trimmed);
            } else if (!trimmed.isEmpty()) {
                Map<String, String> form = new LinkedHashMap<>();
                parseForm(trimmed, form, true);
                r.params.putAll(form);
                form.forEach((k, v) -> r.json.addProperty(k, v));
            }
            JsonObject reply;
            try {
                synchronized (this) {
                    reply = route(r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = obj("code", "500", "message", "Stand-in server error: " + e);
            }
            byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
            String shown = target.length() > 140 ? target.substring(0, 140) + "..." : target;
            JsonElement code = reply.has("code") ? reply.get("code") : reply.get("Code");
            System.err.println("[school-stub] " + r.method + " " + shown + " -> " + code);
        } catch (SocketException ignored) {
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private JsonObject route(Req r) {
        String p = r.path;
        if (p.toLowerCase(Locale.ROOT).endsWith("/fetchcountrycode.php")) {
            return obj("Code", "200", "result", state.get("countryCodes"));
        }
        if (p.startsWith("/V5/")) return v5.handle(r, p.substring(4));
        if (p.startsWith("/V4/")) return v4.handle(r, p.substring(4));
        return obj("code", "404", "message", "No such path on the stand-in server: " + r.method + " " + p);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') line.write(ch);
        }
        return ch == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Query strings are taken as the app sends them: raw JSON, maybe %-encoded; '+' stays '+'. */
    private static void parseForm(String s, Map<String, String> into, boolean plusIsSpace) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k, plusIsSpace), decode(v, plusIsSpace));
        }
    }

    /** Lenient %XX decoding (UTF-8); a stray '%' is kept. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            int c = raw[i];
            if (c == '%' && i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                bytes.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                bytes.write(plusIsSpace && c == '+' ? ' ' : c);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- store and JSON helpers

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    JsonObject org(String name) {
        for (JsonObject o : rows(state, "organizations")) {
            if (str(o, "organizationName").equalsIgnoreCase(name.trim())) return o;
        }
        return null;
    }

    static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A string value ("" when missing or null); numbers and booleans as text. */
    static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** An object from key, value pairs; values are Strings, Numbers, Booleans, JsonElements or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** The objects of an array member (created empty when missing); changes to them are kept. */
    static List<JsonObject> rows(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) if (e.isJsonObject()) list.add(e.getAsJsonObject());
        return list;
    }

    static JsonObject find(JsonObject o, String key, String field, String value) {
        for (JsonObject row : rows(o, key)) if (str(row, field).equals(value)) return row;
        return null;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** A copy of the given members only (missing ones as ""). */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject p = new JsonObject();
        for (String k : keys) p.addProperty(k, str(o, k));
        return p;
    }

    // ---------------------------------------------------------------- shared school data

    /** [class, section] of a section id, or null. */
    static JsonObject[] section(JsonObject org, String sectionId) {
        for (JsonObject c : rows(org, "classes")) {
            for (JsonObject s : rows(c, "sections")) if (str(s, "SectionId").equals(sectionId)) return new JsonObject[]{c, s};
        }
        return null;
    }

    /** A student as SchoolStudentEntity / RegisteredStudent read it (class and section names added). */
    static JsonObject studentRow(JsonObject org, JsonObject st) {
        JsonObject row = pick(st, "AdmissionId", "RegistrationId", "AdmissionNo", "StudentName", "ClassId",
                "ClassName", "SectionId", "SectionName", "Session", "Status", "studentProfileImage");
        JsonObject[] cs = section(org, str(st, "SectionId"));
        if (cs != null) {
            row.addProperty("ClassId", str(cs[0], "ClassId"));
            row.addProperty("ClassName", str(cs[0], "ClassName"));
            row.addProperty("SectionName", str(cs[1], "SectionName"));
        }
        return row;
    }

    /** An account as MapModelToEntity and FeeAccount read it. */
    static JsonObject accountRow(JsonObject org, JsonObject ac) {
        JsonObject row = pick(ac, "AccountId", "AccountName", "AccountType", "accountTypeName", "OpeningBalance",
                "AccountBalance", "AccountDate", "AccountStatus");
        row.addProperty("accountTypeName", str(find(org, "masterEntries", "MasterEntryId", str(ac, "AccountType")), "MasterEntryValue"));
        return row;
    }

    static JsonArray accounts(JsonObject org) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ac : rows(org, "accounts")) list.add(accountRow(org, ac));
        return array(list);
    }
}
