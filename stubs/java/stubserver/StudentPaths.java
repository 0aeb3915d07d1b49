// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
//
// The students screens' V5 paths (string "code"; a student is one "students" row of the org, the
// same rows V4's StudentRegistrationApi.php lists):
//   POST studentParent/student                        {StudentName,AdmissionNo,SectionId,studentProfileImage,Session}
//   PUT  studentParent/student/{"AdmissionId":..}      the same fields -> result.students [the row]
//   POST studentParent/studentTermination             {RegistrationId,Reason,TerminationDate}
//   POST communicate/sms                              {AdmissionId,Message} -> kept in "messages"
//   GET  attendance/studentAttendance/{"AdmissionId":..,"MonthYear":"MM-yyyy"}  result.attendance
//   GET  exam/studentExamResult/{"AdmissionId":..}     result.examResults (the token's session)
//   GET  reviewLog/studentFeedback/{"AdmissionId":..}  result.feedback
package stubserver;

import static stubserver.SchoolServer.array;
import static stubserver.SchoolServer.find;
import static stubserver.SchoolServer.obj;
import static stubserver.SchoolServer.pick;
import static stubserver.SchoolServer.rows;
import static stubserver.SchoolServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class StudentPaths implements ScreenPaths {

    private final SchoolServer server;

    StudentPaths(SchoolServer server) {
        this.server = server;
    }

    private static JsonObject reply(String code, String message, JsonElement result) {
        JsonObject o = obj("code", code, "message", message);
        if (result != null) o.add("result", result);
        return o;
    }

    @Override
    public JsonObject handle(String api, SchoolServer.Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in) {
        if (!api.equals("V5")) return null;
        int brace = path.indexOf("/{");
        JsonObject key = brace < 0 ? new JsonObject() : SchoolServer.parseObject(path.substring(brace + 1));
        JsonObject st = find(org, "students", "AdmissionId", str(key, "AdmissionId"));
        switch (r.method + " " + (brace < 0 ? path : path.substring(0, brace))) {
            case "POST studentParent/student":
                return save(org, in, null, str(in, "Session").isEmpty() ? session : str(in, "Session"));
            case "PUT studentParent/student":
                return st == null ? reply("404", "Student not found", null) : save(org, in, st, str(st, "Session"));
            case "POST studentParent/studentTermination":
                return terminate(org, in);
            case "POST communicate/sms":
                return sms(org, in, user);
            case "GET attendance/studentAttendance":
                return st == null ? reply("404", "Student not found", null) : list(org, "attendance", "attendance", st,
                        "-" + str(key, "MonthYear"), "Date", "Status");
            case "GET exam/studentExamResult":
                return st == null ? reply("404", "Student not found", null) : list(org, "results", "examResults", st,
                        session, "ExamType", "SubjectName", "MaxMarks", "MarksObtained", "Grade");
            case "GET reviewLog/studentFeedback":
                return st == null ? reply("404", "Student not found", null) : list(org, "feedback", "feedback", st,
                        "", "Date", "StaffName", "Feedback");
            default:
                return null;
        }
    }

    /** Creates (st null) or updates a student; the admission number is unique in the session. */
    private JsonObject save(JsonObject org, JsonObject in, JsonObject st, String session) {
        String name = str(in, "StudentName").trim(), number = str(in, "AdmissionNo").trim();
        if (name.isEmpty() || number.isEmpty()) return reply("400", "Student name and admission number are required", null);
        JsonObject[] section = SchoolServer.section(org, str(in, "SectionId"));
        if (section == null) return reply("400", "Select a class and section", null);
        for (JsonObject other : rows(org, "students")) {
            if (other != st && str(other, "Session").equals(session) && str(other, "AdmissionNo").equalsIgnoreCase(number)) {
                return reply("400", "Admission number " + number + " already exists", null);
            }
        }
        if (st == null) {
            String id = server.newId("");
            st = obj("AdmissionId", "A" + id, "RegistrationId", "R" + id, "Session", session, "Status", "Studying");
            org.getAsJsonArray("students").add(st);
        }
        st.addProperty("StudentName", name);
        st.addProperty("AdmissionNo", number);
        st.addProperty("ClassId", str(section[0], "ClassId"));
        st.addProperty("SectionId", str(section[1], "SectionId"));
        st.addProperty("studentProfileImage", str(in, "studentProfileImage").trim());
        JsonArray one = new JsonArray();
        one.add(SchoolServer.studentRow(org, st));
        return reply("200", "Student " + name + " saved", obj("students", one));
    }

    private JsonObject terminate(JsonObject org, JsonObject in) {
        JsonObject st = find(org, "students", "RegistrationId", str(in, "RegistrationId"));
        if (st == null) return reply("404", "Student not found", null);
        if (str(in, "Reason").trim().isEmpty() || str(in, "TerminationDate").isEmpty()) {
            return reply("400", "Reason and date are required", null);
        }
        if (str(st, "Status").equalsIgnoreCase("Terminated")) return reply("400", "The student is already terminated", null);
        st.addProperty("Status", "Terminated");
        st.addProperty("TerminationReason", str(in, "Reason").trim());
        st.addProperty("TerminationDate", str(in, "TerminationDate"));
        return reply("200", str(st, "StudentName") + " terminated", null);
    }

    private JsonObject sms(JsonObject org, JsonObject in, JsonObject user) {
        JsonObject st = find(org, "students", "AdmissionId", str(in, "AdmissionId"));
        if (st == null) return reply("404", "Student not found", null);
        String message = str(in, "Message").trim();
        if (message.isEmpty()) return reply("400", "Message is required", null);
        rows(org, "messages");
        org.getAsJsonArray("messages").add(obj("MessageId", server.newId("MSG"), "AdmissionId", str(st, "AdmissionId"),
                "Message", message, "SentBy", str(user, "userId"),
                "Date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new Date())));
        return reply("200", "Message sent to " + str(st, "StudentName"), null);
    }

    /**
     * The student's rows of a table; match is the Session for exam results, the "-MM-yyyy" end of
     * the Date for attendance, "" for all.
     */
    private static JsonObject list(JsonObject org, String table, String name, JsonObject st, String match, String... keys) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows(org, table)) {
            if (!str(row, "AdmissionId").equals(str(st, "AdmissionId"))) continue;
            boolean matches = match.isEmpty() || (match.startsWith("-") ? str(row, "Date").endsWith(match) : str(row, "Session").equals(match));
            if (matches) list.add(pick(row, keys));
        }
        return reply("200", list.size() + " records of " + str(st, "StudentName"), obj(name, array(list)));
    }
}
