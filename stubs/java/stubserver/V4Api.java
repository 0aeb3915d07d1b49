// Stand-in for the school's server (the real one cannot be had), for local runs and tests:
// the V4 paths (numeric "code") and the fee arithmetic. See SchoolServer's top comment.
//
// Fees: a session runs 12 months from its startMonth. A student's fees come from the latest
// "studentFees" entry whose effectiveFrom month is not later than the month asked about (none:
// the class fees at the class amounts, no transport). Monthly fees fall due every month up to the
// asked month; "Session" fees once, labelled with the session name. Balance = amount - paid.
package stubserver;

import static stubserver.SchoolServer.accounts;
import static stubserver.SchoolServer.array;
import static stubserver.SchoolServer.find;
import static stubserver.SchoolServer.money;
import static stubserver.SchoolServer.num;
import static stubserver.SchoolServer.obj;
import static stubserver.SchoolServer.rows;
import static stubserver.SchoolServer.str;
import static stubserver.SchoolServer.studentRow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class V4Api {

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    private final SchoolServer server;

    V4Api(SchoolServer server) {
        this.server = server;
    }

    private static JsonObject reply(int code, String message, JsonElement result) {
        JsonObject o = obj("code", code, "message", message);
        if (result != null) o.add("result", result);
        return o;
    }

    JsonObject handle(SchoolServer.Req r, String file) {
        JsonObject org = server.org(r.param("databaseName"));
        if (org == null) return reply(511, "Organisation not found, your session has ended", null);
        JsonObject in = r.input();
        String action = r.param("action"), current = str(org, "currentSession");
        boolean post = r.method.equals("POST");
        switch (file + (action.isEmpty() ? "" : "#" + action)) {
            case "ClassApi.php#join":
                return classes(org, r.param("session").isEmpty() ? current : r.param("session"));
            case "StudentRegistrationApi.php#studentParentGet": {
                String session = str(in, "Session").isEmpty() ? current : str(in, "Session");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject st : rows(org, "students")) {
                    if (str(st, "Session").equals(session) && !str(st, "Status").equalsIgnoreCase("Terminated")) list.add(studentRow(org, st));
                }
                return reply(200, list.size() + " students", array(list));
            }
            case "UpdateFees.php":
                return post ? updateFees(org, in) : studentFees(org, in);
            case "FeesPayment.php":
                return dues(org, in);
            case "FeesPayment.php#reciept": {
                JsonObject tr = find(org, "transactions", "TransactionId", str(in, "TransactionId"));
                if (tr == null) return reply(404, "Transaction not found", null);
                List<JsonObject> lines = new ArrayList<>();
                for (JsonObject d : rows(tr, "details")) lines.add(SchoolServer.pick(d, "FeeId", "FeeName", "AmountPaid", "MonthYear"));
                return reply(200, "Receipt " + str(tr, "TransactionId"), obj("feePaidDetails", array(lines)));
            }
            case "FeesPayment.php#payment":
                return pay(org, in);
            case "ManageAccount.php":
                return post ? createAccount(org, in) : reply(200, "Accounts", accounts(org));
            default:
                JsonObject answer = server.screenPaths("V4", r, file + (action.isEmpty() ? "" : "#" + action), org, null, current, in);
                if (answer != null) return answer;
                return reply(404, "No such path on the stand-in server: " + r.method + " " + file + " action=" + action, null);
        }
    }

    private static JsonObject classes(JsonObject org, String session) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : rows(org, "classes")) {
            if (!str(c, "Session").equals(session)) continue;
            List<JsonObject> sections = new ArrayList<>();
            for (JsonObject s : rows(c, "sections")) sections.add(SchoolServer.pick(s, "SectionId", "SectionName"));
            list.add(obj("ClassId", str(c, "ClassId"), "ClassName", str(c, "ClassName"), "sectionList", array(sections)));
        }
        return reply(200, list.size() + " classes", array(list));
    }

    // ---------------------------------------------------------------- months

    private static String label(int month) {
        return MONTHS[month % 12] + " " + month / 12;
    }

    private static int month(int year, int month1) {
        return year * 12 + month1 - 1;
    }

    /** First month of the session (from "MM-yyyy"), or -1. */
    private static int start(JsonObject org, String session) {
        String[] p = str(find(org, "sessions", "Session", session), "startMonth").split("-");
        return p.length == 2 ? month(Integer.parseInt(p[1].trim()), Integer.parseInt(p[0].trim())) : -1;
    }

    /** "d-M-yyyy" (the app's monthYear) -> month; today's month when absent or unreadable. */
    private static int dayMonthYear(String s) {
        String[] p = s.split("-");
        try {
            return month(Integer.parseInt(p[2].trim()), Integer.parseInt(p[1].trim()));
        } catch (RuntimeException e) {
            LocalDate now = LocalDate.now();
            return month(now.getYear(), now.getMonthValue());
        }
    }

    /** "March 2026" (the app's effectiveFrom) -> month, or -1. */
    private static int monthYear(String s) {
        String[] p = s.trim().split("\\s+|-");
        if (p.length != 2 || p[0].length() < 3) return -1;
        for (int i = 0; i < 12; i++) {
            if (MONTHS[i].toLowerCase(Locale.ROOT).startsWith(p[0].toLowerCase(Locale.ROOT).substring(0, 3))) {
                try {
                    return month(Integer.parseInt(p[1]), i + 1);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- fee set-up of a student

    private static List<JsonObject> classFees(JsonObject org, JsonObject st, String session) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : rows(org, "classFees")) {
            if (str(f, "ClassId").equals(str(st, "ClassId")) && str(f, "Session").equals(session)) list.add(f);
        }
        return list;
    }

    private static List<JsonObject> transportFees(JsonObject org, String session) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : rows(org, "transportFees")) if (str(t, "Session").equals(session)) list.add(t);
        return list;
    }

    /** FeeId -> amount the student pays in the given month (only amounts above 0). */
    private static Map<String, Double> assigned(JsonObject org, JsonObject st, String session, int month) {
        JsonObject best = null;
        for (JsonObject v : rows(org, "studentFees")) {
            int from = monthYear(str(v, "effectiveFrom"));
            if (str(v, "AdmissionId").equals(str(st, "AdmissionId")) && str(v, "Session").equals(session)
                    && from <= month && (best == null || from >= monthYear(str(best, "effectiveFrom")))) best = v;
        }
        Map<String, Double> fees = new LinkedHashMap<>();
        if (best == null) {
            for (JsonObject f : classFees(org, st, session)) fees.put(str(f, "FeeId"), num(f, "Amount"));
        } else {
            for (JsonObject f : rows(best, "fees")) if (num(f, "StudentFeeAmount") > 0) fees.put(str(f, "FeeId"), num(f, "StudentFeeAmount"));
        }
        return fees;
    }

    private JsonObject student(JsonObject org, JsonObject in) {
        return find(org, "students", "AdmissionId", str(in, "admissionId"));
    }

    private static String session(JsonObject org, JsonObject in) {
        return str(in, "session").isEmpty() ? str(org, "currentSession") : str(in, "session");
    }

    private JsonObject studentFees(JsonObject org, JsonObject in) {
        JsonObject st = student(org, in);
        if (st == null) return reply(404, "Student not found", null);
        String session = session(org, in);
        Map<String, Double> now = assigned(org, st, session, Integer.MAX_VALUE);
        List<JsonObject> fees = new ArrayList<>(), transport = new ArrayList<>();
        for (JsonObject f : classFees(org, st, session)) {
            Double amount = now.get(str(f, "FeeId"));
            fees.add(obj("FeeId", str(f, "FeeId"), "FeeTypeName", str(f, "FeeTypeName"), "Frequency", str(f, "Frequency"),
                    "FeeTypeFrequency", str(f, "Frequency"), "ActualAmount", money(num(f, "Amount")),
                    "StudentFeeAmount", amount == null ? "" : money(amount), "Assign", amount == null ? "No" : "Yes"));
        }
        for (JsonObject t : transportFees(org, session)) {
            Double amount = now.get(str(t, "FeeId"));
            transport.add(obj("FeeId", str(t, "FeeId"), "DistanceKM", str(t, "DistanceKM"), "Frequency", "Monthly",
                    "ActualAmount", money(num(t, "Amount")), "StudentFeeAmount", money(amount == null ? num(t, "Amount") : amount),
                    "Assign", amount == null ? "No" : "Yes"));
        }
        return reply(200, "Student fees", obj("fees", array(fees), "transportfees", array(transport)));
    }

    private JsonObject updateFees(JsonObject org, JsonObject in) {
        JsonObject st = student(org, in);
        if (st == null) return reply(404, "Student not found", null);
        String session = session(org, in);
        int from = monthYear(str(in, "effectiveFrom"));
        if (from < 0) from = start(org, session);
        JsonArray fees = new JsonArray();
        for (JsonObject f : rows(in, "fees")) {
            String id = str(f, "FeeId");
            boolean known = find(org, "classFees", "FeeId", id) != null || find(org, "transportFees", "FeeId", id) != null;
            if (known && !str(f, "Assign").equalsIgnoreCase("No") && num(f, "StudentFeeAmount") > 0) {
                fees.add(obj("FeeId", id, "StudentFeeAmount", money(num(f, "StudentFeeAmount"))));
            }
        }
        JsonArray versions = new JsonArray();
        for (JsonObject v : rows(org, "studentFees")) {
            boolean same = str(v, "AdmissionId").equals(str(st, "AdmissionId")) && str(v, "Session").equals(session)
                    && monthYear(str(v, "effectiveFrom")) == from;
            if (!same) versions.add(v);
        }
        versions.add(obj("AdmissionId", str(st, "AdmissionId"), "Session", session, "effectiveFrom", label(from),
                "remarks", str(in, "remarks"), "fees", fees));
        org.add("studentFees", versions);
        return reply(200, "Fees of " + str(st, "StudentName") + " updated from " + label(from), null);
    }

    // ---------------------------------------------------------------- dues and payments

    private static String feeName(JsonObject org, String feeId) {
        JsonObject t = find(org, "transportFees", "FeeId", feeId);
        return t != null ? "Transport " + str(t, "DistanceKM") : str(find(org, "classFees", "FeeId", feeId), "FeeTypeName");
    }

    private static double paid(JsonObject org, String admissionId, String session, String feeId, String label) {
        double sum = 0;
        for (JsonObject tr : rows(org, "transactions")) {
            if (!str(tr, "AdmissionId").equals(admissionId) || !str(tr, "Session").equals(session)) continue;
            for (JsonObject d : rows(tr, "details")) {
                if (str(d, "FeeId").equals(feeId) && str(d, "MonthYear").equals(label)) sum += num(d, "AmountPaid");
            }
        }
        return sum;
    }

    /** Every fee of the session up to the given month, with what is paid and what is left. */
    private static List<JsonObject> feeRows(JsonObject org, JsonObject st, String session, int upTo) {
        List<JsonObject> list = new ArrayList<>();
        int first = start(org, session);
        if (first < 0) return list;
        Map<String, Double> atStart = assigned(org, st, session, first);
        for (JsonObject f : classFees(org, st, session)) {
            if (str(f, "Frequency").equalsIgnoreCase("Session")) addRow(list, org, st, session, f, session, atStart);
        }
        for (int m = first; m <= Math.min(upTo, first + 11); m++) {
            Map<String, Double> now = assigned(org, st, session, m);
            for (JsonObject f : classFees(org, st, session)) {
                if (!str(f, "Frequency").equalsIgnoreCase("Session")) addRow(list, org, st, session, f, label(m), now);
            }
            for (JsonObject t : transportFees(org, session)) addRow(list, org, st, session, t, label(m), now);
        }
        return list;
    }

    private static void addRow(List<JsonObject> list, JsonObject org, JsonObject st, String session, JsonObject fee,
                               String label, Map<String, Double> amounts) {
        String id = str(fee, "FeeId");
        Double amount = amounts.get(id);
        if (amount == null) return;
        double paid = paid(org, str(st, "AdmissionId"), session, id, label), balance = Math.max(0, amount - paid);
        String frequency = str(fee, "Frequency").isEmpty() ? "Monthly" : str(fee, "Frequency");
        list.add(obj("FeeId", id, "FeeTypeName", feeName(org, id), "FeeTypeFrequency", frequency, "Frequency", frequency,
                "MonthYear", label, "ActualAmount", money(amount), "AmountPaid", money(paid),
                "AmountBalance", money(balance), "FeeStatus", balance > 0 ? "Due" : "Paid"));
    }

    private JsonObject dues(JsonObject org, JsonObject in) {
        JsonObject st = student(org, in);
        if (st == null) return reply(404, "Student not found", null);
        String session = session(org, in);
        List<JsonObject> receipts = new ArrayList<>();
        for (JsonObject tr : rows(org, "transactions")) {
            if (str(tr, "AdmissionId").equals(str(st, "AdmissionId")) && str(tr, "Session").equals(session)) {
                receipts.add(SchoolServer.pick(tr, "TransactionId", "TransactionDate", "AmountPaid"));
            }
        }
        Collections.reverse(receipts);
        return reply(200, "Fees of " + str(st, "StudentName"), obj("fees",
                array(feeRows(org, st, session, dayMonthYear(str(in, "monthYear")))),
                "transportfees", new JsonArray(), "paidFeeReciept", array(receipts)));
    }

    private JsonObject pay(JsonObject org, JsonObject in) {
        JsonObject st = student(org, in);
        if (st == null) return reply(404, "Student not found", null);
        String session = session(org, in);
        JsonObject account = find(org, "accounts", "AccountId", str(in, "AccountId"));
        if (account == null) account = find(org, "accounts", "AccountName", str(in, "AccountName"));
        if (account == null) return reply(400, "Select an account", null);
        Map<String, JsonObject> open = new LinkedHashMap<>();
        for (JsonObject row : feeRows(org, st, session, Integer.MAX_VALUE)) open.put(str(row, "FeeId") + "|" + str(row, "MonthYear"), row);
        JsonArray details = new JsonArray();
        double total = 0;
        for (JsonObject f : rows(in, "fees")) {
            double amount = num(f, "Amount");
            if (amount <= 0) continue;
            JsonObject row = open.get(str(f, "FeeId") + "|" + str(f, "MonthYear"));
            if (row == null) return reply(400, "No such fee due: " + str(f, "FeeId") + " " + str(f, "MonthYear"), null);
            if (amount > num(row, "AmountBalance")) {
                return reply(400, str(row, "FeeTypeName") + " " + str(row, "MonthYear") + ": amount is more than the balance " + str(row, "AmountBalance"), null);
            }
            details.add(obj("FeeId", str(row, "FeeId"), "FeeName", str(row, "FeeTypeName"), "MonthYear", str(row, "MonthYear"), "AmountPaid", money(amount)));
            total += amount;
        }
        if (total <= 0) return reply(400, "Nothing to pay", null);
        String date = str(in, "date").isEmpty() ? new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date()) : str(in, "date");
        JsonObject tr = obj("TransactionId", server.newId("TR"), "AdmissionId", str(st, "AdmissionId"), "Session", session,
                "TransactionDate", date, "AccountId", str(account, "AccountId"), "AmountPaid", money(total), "details", details);
        org.getAsJsonArray("transactions").add(tr);
        account.addProperty("AccountBalance", money(num(account, "AccountBalance") + total));
        return reply(201, "Paid " + money(total), SchoolServer.pick(tr, "TransactionId", "TransactionDate", "AmountPaid"));
    }

    private JsonObject createAccount(JsonObject org, JsonObject in) {
        String name = str(in, "AccountName").trim();
        if (name.isEmpty()) return reply(400, "Account name is required", null);
        if (find(org, "accounts", "AccountName", name) != null) return reply(400, "Account " + name + " already exists", null);
        String type = str(in, "AccountType");
        if (find(org, "masterEntries", "MasterEntryId", type) == null) type = str(find(org, "masterEntries", "MasterEntryName", "AccountType"), "MasterEntryId");
        org.getAsJsonArray("accounts").add(obj("AccountId", server.newId("AC"), "AccountName", name, "AccountType", type,
                "OpeningBalance", money(num(in, "OpeningBalance")), "AccountBalance", "0", "AccountDate", str(in, "AccountDate"),
                "AccountStatus", "Active"));
        return reply(201, "Account " + name + " created", accounts(org));
    }
}
