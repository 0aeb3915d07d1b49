// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
//
// Chat (V5), the other side given as ?with=<SectionId|StaffId|AdmissionId>&withType=section|staff|student:
//   GET  /V5/chat/messages?with=..&withType=..          result.messages [{SenderName,Message,Time}] oldest first
//   POST /V5/chat/messages?with=..&withType=..  {message} stores it -> result.messages; "400" when empty
// A conversation is one section (everyone who opens it) or the pair of the signed-in user
// (staff:<StaffId>, or student:<AdmissionId> for a student or parent) and the other side, so both
// sides read the same messages. Stored in the organisation's "chatMessages".
package stubserver;

import static stubserver.SchoolServer.array;
import static stubserver.SchoolServer.find;
import static stubserver.SchoolServer.obj;
import static stubserver.SchoolServer.rows;
import static stubserver.SchoolServer.str;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ChatPaths implements ScreenPaths {

    private final SchoolServer server;

    ChatPaths(SchoolServer server) {
        this.server = server;
    }

    @Override
    public JsonObject handle(String api, SchoolServer.Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in) {
        if (!api.equals("V5") || !path.equals("chat/messages")) return null;
        String with = r.param("with"), type = r.param("withType");
        boolean known = type.equals("section") ? SchoolServer.section(org, with) != null
                : type.equals("staff") ? find(org, "staff", "StaffId", with) != null
                : type.equals("student") && find(org, "students", "AdmissionId", with) != null;
        if (!known) return obj("code", "404", "message", "No such contact: " + type + " " + with);
        JsonObject staff = find(org, "staff", "StaffId", str(user, "staffId"));
        String me = staff != null ? "staff:" + str(staff, "StaffId") : "student:" + str(user, "admissionId");
        String other = (type.equals("student") ? "student:" : type + ":") + with;
        String conversation = type.equals("section") ? other
                : me.compareTo(other) < 0 ? me + "|" + other : other + "|" + me;
        if (r.method.equals("POST")) {
            String message = str(in, "message").trim();
            if (message.isEmpty()) return obj("code", "400", "message", "The message is empty");
            String sender = staff != null ? str(staff, "StaffName")
                    : str(find(org, "students", "AdmissionId", str(user, "admissionId")), "StudentName");
            rows(org, "chatMessages");
            org.getAsJsonArray("chatMessages").add(obj("conversation", conversation, "SenderName", sender,
                    "Message", message, "Time", System.currentTimeMillis()));
        }
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject m : rows(org, "chatMessages")) {
            if (str(m, "conversation").equals(conversation)) messages.add(SchoolServer.pick(m, "SenderName", "Message", "Time"));
        }
        return obj("code", "200", "message", messages.size() + " messages", "result", obj("messages", array(messages)));
    }
}
