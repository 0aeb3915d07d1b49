// Stand-in for the school's server (the real one cannot be had), for local runs and tests:
// the V5 paths (JSON, string "code"). See SchoolServer's top comment for the list.
package stubserver;

import static stubserver.SchoolServer.accounts;
import static stubserver.SchoolServer.array;
import static stubserver.SchoolServer.find;
import static stubserver.SchoolServer.num;
import static stubserver.SchoolServer.obj;
import static stubserver.SchoolServer.parseObject;
import static stubserver.SchoolServer.pick;
import static stubserver.SchoolServer.rows;
import static stubserver.SchoolServer.str;
import static stubserver.SchoolServer.studentRow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class V5Api {

    /** The String flags, then the boolean ones (FCM.Config's *_PERMISSION constants). */
    private static final String[] TEXT_PERMISSIONS = {"STUDENTSETUPALLOWED", "SUBJECTCREATEALLOWED",
            "SUBJECTDISPLAYALLOWED", "FEESETUPALLOWED", "SENDMESSAGEALLOWED"};
    private static final String[] BOOLEAN_PERMISSIONS = {"GRADE_MARK_SETUP_PERMISSION", "CLASS_FEE_PERMISSION",
            "CREATE_FEE_ACCOUNT_PERMISSION", "CREATE_FEE_TYPE_PERMISSION", "FEE_PAYMENT_PERMISSION",
            "CREATE_CLASS_SECTION_PERMISSION", "CREATE_SUBJECT_PERMISSION", "CREATE_STUDENT_PERMISSION",
            "CREATE_STAFF_PERMISSION", "CREATE_GRADES_PERMISSION", "CREATE_EXAM_TYPE_PERMISSION",
            "TRANSPORT_FEE_PERMISSION"};

    private final SchoolServer server;

    V5Api(SchoolServer server) {
        this.server = server;
    }

    private static JsonObject reply(String code, String message, JsonElement result) {
        JsonObject o = obj("code", code, "message", message);
        if (result != null) o.add("result", result);
        return o;
    }

    JsonObject handle(SchoolServer.Req r, String path) {
        JsonObject in = r.input();
        if (path.equalsIgnoreCase("user/login")) return login(in);
        JsonObject org = server.org(r.header("DBNAME"));
        if (org == null) return reply("500", "Organisation not found", null);
        JsonObject token = server.tokens.get(r.header("ACCESSTOKEN"));
        if (token == null || !str(token, "org").equals(str(org, "organizationName"))) {
            return reply("401", "Not authorised, please sign in again", null);
        }
        JsonObject user = find(org, "users", "userId", str(token, "userId"));
        String session = str(token, "session");
        String route = r.method + " " + path;
        JsonObject key = path.endsWith("}") ? parseObject(path.substring(path.indexOf('{'))) : new JsonObject();
        if (route.equals("GET home/data")) return homeData(org, user, session);
        if (route.equals("GET library/eLibrary")) return eLibrary(org, "http://" + r.header("Host") + "/");
        if (route.equals("PUT studentParent/studentTermination")) return cancelTermination(org, in);
        if (route.equals("POST subject/subjects")) return createSubject(org, in, session);
        if (r.method.equals("PUT") && path.startsWith("subject/subjects/")) return updateSubject(org, in, str(key, "SubjectId"));
        if (route.equals("POST finance/accounts")) return saveAccount(org, in, null);
        if (r.method.equals("PUT") && path.startsWith("finance/accounts/")) {
            JsonObject account = find(org, "accounts", "AccountId", str(key, "AccountId"));
            return account == null ? reply("404", "Account not found", null) : saveAccount(org, in, account);
        }
        if (route.equals("GET onlineExam/onlineExams")) return onlineExams(org, user);
        if (route.equals("POST onlineExam/finishOnlineExam")) return finishOnlineExam(org, in);
        JsonObject answer = server.screenPaths("V5", r, path, org, user, session, in);
        if (answer != null) return answer;
        return reply("404", "No such path on the stand-in server: " + route, null);
    }

    private static List<JsonObject> pickAll(List<JsonObject> list, String... keys) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(pick(o, keys));
        return out;
    }

    /**
     * result.eLibrary is a JSON string of the items, as ElibraryList parses it; a filePath without a
     * scheme is a file this server serves (SchoolServer's /files/), made absolute for Glide.
     */
    private static JsonObject eLibrary(JsonObject org, String base) {
        List<JsonObject> items = pickAll(rows(org, "eLibrary"), "title", "fileType", "filePath");
        for (JsonObject item : items) {
            if (!str(item, "filePath").contains("://")) item.addProperty("filePath", base + str(item, "filePath"));
        }
        return reply("200", items.size() + " e-library items", obj("eLibrary", array(items).toString()));
    }

    private JsonObject login(JsonObject in) {
        JsonObject org = server.org(str(in, "OrganizationName"));
        if (org == null) return reply("500", "Organisation not found", null);
        JsonObject user = null;
        for (JsonObject u : rows(org, "users")) {
            if (str(u, "userName").equalsIgnoreCase(str(in, "UserName").trim()) && str(u, "password").equals(str(in, "Password"))) user = u;
        }
        if (user == null) return reply("401", "Wrong user name or password", null);
        String userType = str(user, "userType");
        JsonObject type = org.getAsJsonObject("userTypes").getAsJsonObject(userType);
        String session = str(org, "currentSession");
        String token = server.newToken();
        server.tokens.put(token, obj("org", str(org, "organizationName"), "userId", str(user, "userId"), "session", session));

        List<JsonObject> sessions = new ArrayList<>();
        for (JsonObject s : rows(org, "sessions")) sessions.add(pick(s, "Session"));
        Set<String> granted = new HashSet<>();
        for (JsonElement e : type.getAsJsonArray("permissions")) granted.add(e.getAsString());
        JsonObject permissions = new JsonObject();
        for (String p : TEXT_PERMISSIONS) permissions.addProperty(p, granted.contains(p) ? "TRUE" : "FALSE");
        for (String p : BOOLEAN_PERMISSIONS) permissions.addProperty(p, granted.contains(p));

        JsonObject result = obj("organizationName", str(org, "organizationName"),
                "organizationKey", str(org, "organizationKey"), "userId", str(user, "userId"),
                "userTypeId", str(type, "userTypeId"), "userType", userType, "role", str(type, "role"),
                "userTypeValue", str(type, "userTypeValue"), "accessToken", token,
                "planType", str(org, "planType"), "advertisementStatus", str(org, "advertisementStatus"),
                "session", session, "sessionData", obj("sessionList", array(sessions)), "permissions", permissions);
        JsonObject student = find(org, "students", "AdmissionId", str(user, "admissionId"));
        if (student != null) {
            JsonArray list = new JsonArray();
            list.add(studentRow(org, student));
            result.addProperty("admissionId", str(student, "AdmissionId"));
            result.add("studentData", obj("result", list));
        }
        return reply("200", "Signed in", result);
    }

    private JsonObject homeData(JsonObject org, JsonObject user, String session) {
        List<JsonObject> students = new ArrayList<>(), sections = new ArrayList<>(), mapping = new ArrayList<>();
        for (JsonObject st : rows(org, "students")) if (str(st, "Session").equals(session)) students.add(studentRow(org, st));
        for (JsonObject c : rows(org, "classes")) {
            if (!str(c, "Session").equals(session)) continue;
            for (JsonObject s : rows(c, "sections")) {
                sections.add(obj("SectionId", str(s, "SectionId"), "SectionName", str(s, "SectionName"),
                        "ClassId", str(c, "ClassId"), "ClassName", str(c, "ClassName"), "Session", session));
            }
        }
        List<JsonObject> subjects = subjects(org, session);
        for (JsonObject subject : subjects) mapping.addAll(mapping(org, str(subject, "SubjectId")));
        JsonObject staff = find(org, "staff", "StaffId", str(user, "staffId"));
        JsonObject student = find(org, "students", "AdmissionId", str(user, "admissionId"));
        JsonObject studentInformation = student == null ? null : pick(studentRow(org, student),
                "AdmissionId", "StudentName", "ClassId", "ClassName", "SectionId", "SectionName");
        return reply("200", "School data", obj("students", array(students), "subjects", array(subjects),
                "subjectSectionMapping", array(mapping), "classSections", array(sections),
                "accounts", accounts(org),
                "masterEntries", array(pickAll(rows(org, "masterEntries"), "MasterEntryId", "MasterEntryName", "MasterEntryValue")),
                "staff", array(pickAll(rows(org, "staff"), "StaffId", "StaffName", "UserTypeValue", "StaffProfileImage")),
                "communicationPermissions", array(pickAll(rows(org, "communicationPermissions"), "UserTypeValue", "ToUserType")),
                "signedInStaff", staff == null ? null : pick(staff, "StaffId", "StaffName", "UserTypeValue"),
                "studentInformation", studentInformation));
    }

    private JsonObject cancelTermination(JsonObject org, JsonObject in) {
        JsonObject st = find(org, "students", "RegistrationId", str(in, "RegistrationId"));
        if (st == null) return reply("404", "Student not found", null);
        if (!str(st, "Status").equalsIgnoreCase("Terminated")) return reply("400", "The student is not terminated", null);
        st.addProperty("Status", "Studying");
        return reply("200", "Termination cancelled", null);
    }

    // ---------------------------------------------------------------- subjects

    private static List<JsonObject> subjects(JsonObject org, String session) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : rows(org, "subjects")) {
            if (str(s, "Session").equals(session)) list.add(pick(s, "SubjectId", "SubjectName", "SubjectAbb", "SubjectStatus", "Session"));
        }
        return list;
    }

    private static List<JsonObject> mapping(JsonObject org, String subjectId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : rows(org, "subjectSections")) if (str(m, "SubjectId").equals(subjectId)) list.add(pick(m, "SubjectId", "SectionId"));
        return list;
    }

    /** Replaces the subject's sections with the comma-separated section ids. */
    private static void assign(JsonObject org, String subjectId, String sectionIds) {
        JsonArray kept = new JsonArray();
        for (JsonObject m : rows(org, "subjectSections")) if (!str(m, "SubjectId").equals(subjectId)) kept.add(m);
        for (String id : sectionIds.split(",")) {
            if (!id.trim().isEmpty() && SchoolServer.section(org, id.trim()) != null) kept.add(obj("SubjectId", subjectId, "SectionId", id.trim()));
        }
        org.add("subjectSections", kept);
    }

    /** "" when the name is free in the session, else the error message. */
    private static String checkName(JsonObject org, String session, String name, String abb, String exceptId) {
        if (name.isEmpty() || abb.isEmpty()) return "Subject name and abbreviation are required";
        for (JsonObject s : rows(org, "subjects")) {
            if (str(s, "Session").equals(session) && str(s, "SubjectName").equalsIgnoreCase(name) && !str(s, "SubjectId").equals(exceptId)) {
                return "Subject " + name + " already exists";
            }
        }
        return "";
    }

    private JsonObject createSubject(JsonObject org, JsonObject in, String tokenSession) {
        String session = str(in, "Session").isEmpty() ? tokenSession : str(in, "Session");
        String name = str(in, "SubjectName").trim(), abb = str(in, "SubjectAbb").trim();
        String error = checkName(org, session, name, abb, "");
        if (!error.isEmpty()) return reply("400", error, null);
        String id = server.newId("SUB");
        org.getAsJsonArray("subjects").add(obj("SubjectId", id, "SubjectName", name, "SubjectAbb", abb,
                "SubjectStatus", str(in, "SubjectStatus").isEmpty() ? "Active" : str(in, "SubjectStatus"), "Session", session));
        if (!str(in, "Class").isEmpty()) assign(org, id, str(in, "Class"));
        return reply("200", "Subject " + name + " created", obj("subjects", array(subjects(org, session)),
                "subjectSectionMapping", array(mapping(org, id))));
    }

    private JsonObject updateSubject(JsonObject org, JsonObject in, String id) {
        JsonObject subject = find(org, "subjects", "SubjectId", id);
        if (subject == null) return reply("404", "Subject not found", null);
        String message = "Subject updated";
        if (in.has("SubjectName") || in.has("SubjectAbb")) {
            String name = str(in, "SubjectName").trim(), abb = str(in, "SubjectAbb").trim();
            String error = checkName(org, str(subject, "Session"), name, abb, id);
            if (!error.isEmpty()) return reply("400", error, null);
            subject.addProperty("SubjectName", name);
            subject.addProperty("SubjectAbb", abb);
            if (!str(in, "SubjectStatus").isEmpty()) subject.addProperty("SubjectStatus", str(in, "SubjectStatus"));
        }
        if (in.has("Class")) {
            assign(org, id, str(in, "Class"));
            message = "Classes of the subject saved";
        }
        JsonArray one = new JsonArray();
        one.add(pick(subject, "SubjectId", "SubjectName", "SubjectAbb", "SubjectStatus", "Session"));
        return reply("200", message, obj("subjects", one, "subjectSectionMapping", array(mapping(org, id))));
    }

    // ---------------------------------------------------------------- accounts

    /** Creates (account null) or updates an account; answers with every account. */
    private JsonObject saveAccount(JsonObject org, JsonObject in, JsonObject account) {
        String name = str(in, "AccountName").trim(), type = str(in, "AccountType");
        if (name.isEmpty()) return reply("400", "Account name is required", null);
        JsonObject typeEntry = find(org, "masterEntries", "MasterEntryId", type);
        if (typeEntry == null || !str(typeEntry, "MasterEntryName").equals("AccountType")) return reply("400", "Unknown account type", null);
        try {
            Double.parseDouble(str(in, "OpeningBalance").trim());
        } catch (NumberFormatException e) {
            return reply("400", "Opening balance must be a number", null);
        }
        for (JsonObject other : rows(org, "accounts")) {
            if (other != account && str(other, "AccountName").equalsIgnoreCase(name)) return reply("400", "Account " + name + " already exists", null);
        }
        if (account == null) {
            account = obj("AccountId", server.newId("AC"), "AccountBalance", "0");
            org.getAsJsonArray("accounts").add(account);
        }
        account.addProperty("AccountName", name);
        account.addProperty("AccountType", type);
        account.addProperty("OpeningBalance", SchoolServer.money(num(in, "OpeningBalance")));
        account.addProperty("AccountDate", str(in, "AccountDate"));
        account.addProperty("AccountStatus", str(in, "AccountStatus").isEmpty() ? "Active" : str(in, "AccountStatus"));
        return reply("200", "Account " + name + " saved", obj("accounts", accounts(org)));
    }

    // ---------------------------------------------------------------- online exam

    private static JsonObject withoutAnswers(JsonObject exam) {
        JsonObject copy = exam.deepCopy();
        copy.remove("result");
        copy.remove("AdmissionId");
        for (JsonObject section : rows(copy, "examSectionDetails")) {
            for (JsonObject q : rows(section, "sectionQuestions")) {
                q.remove("rightAnswer");
                q.remove("marks");
            }
        }
        copy.addProperty("examStatus", exam.has("result") ? "Completed" : "Pending");
        return copy;
    }

    private static JsonObject onlineExams(JsonObject org, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject exam : rows(org, "onlineExams")) {
            if (str(user, "admissionId").isEmpty() || str(exam, "AdmissionId").equals(str(user, "admissionId"))) list.add(withoutAnswers(exam));
        }
        return reply("200", list.size() + " online exams", obj("onlineExams", array(list)));
    }

    /** Sorted one-based option numbers of "1,3". */
    private static List<String> options(String answer) {
        List<String> list = new ArrayList<>();
        for (String s : answer.split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
        list.sort(null);
        return list;
    }

    private static JsonObject finishOnlineExam(JsonObject org, JsonObject in) {
        JsonObject exam = find(org, "onlineExams", "onlineExamAssignToStudentId", str(in, "onlineExamAssignToStudentId"));
        if (exam == null) return reply("404", "Online exam not found", null);
        if (exam.has("result")) return reply("403", "This exam has already been submitted", null);
        JsonObject answers = new JsonObject();
        for (JsonObject a : rows(in, "answers")) answers.add(str(a, "stu_To_Qust_Id"), a);
        int total = 0, attempted = 0, correct = 0, wrong = 0, pending = 0;
        double marks = 0;
        JsonArray sections = new JsonArray();
        for (JsonObject section : rows(exam, "examSectionDetails")) {
            List<JsonObject> questions = rows(section, "sectionQuestions");
            int attemptedBefore = attempted, correctBefore = correct;
            double marksBefore = marks;
            for (JsonObject q : questions) {
                total++;
                JsonObject a = answers.getAsJsonObject(str(q, "stu_To_Qust_Id"));
                String given = str(a, "answer");
                if (a == null || !str(a, "status").equalsIgnoreCase("Attempted")) continue;
                attempted++;
                if (!"MultipleChoice".equalsIgnoreCase(str(q, "questionType")) || given.isEmpty()) {
                    pending++;
                } else if (options(given).equals(options(str(q, "rightAnswer")))) {
                    correct++;
                    marks += q.has("marks") ? num(q, "marks") : num(section, "maxMarks") / Math.max(1, questions.size());
                } else {
                    wrong++;
                }
            }
            sections.add(obj("sectionName", str(section, "sectionName"), "SubjectName", str(section, "SubjectName"),
                    "maxMarks", str(section, "maxMarks"), "marksObtained", SchoolServer.money(marks - marksBefore),
                    "attempted", String.valueOf(attempted - attemptedBefore), "correct", String.valueOf(correct - correctBefore)));
        }
        JsonObject result = obj("onlineExamAssignToStudentId", str(exam, "onlineExamAssignToStudentId"),
                "onlineExamName", str(exam, "onlineExamName"), "examMaxMarks", str(exam, "examMaxMarks"),
                "marksObtained", SchoolServer.money(marks), "totalQuestions", String.valueOf(total),
                "attempted", String.valueOf(attempted), "notAttempted", String.valueOf(total - attempted),
                "correct", String.valueOf(correct), "wrong", String.valueOf(wrong),
                "pendingEvaluation", String.valueOf(pending), "sections", sections);
        exam.add("result", result);
        exam.add("submittedAnswers", in.get("answers") == null ? new JsonArray() : in.get("answers"));
        return reply("200", "Exam submitted", obj("studentOnlineExamResult", result));
    }
}
