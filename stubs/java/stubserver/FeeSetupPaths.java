// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
//
// V4 FeeSetup.php (the fee setup screens of AnotherActivity, "addClassFee" and "addTransportFee"):
//   GET  data={"filter":{session,ClassId}}      result.fees (the class's fees), result.transportfees
//   POST {session,ClassId,fees:[{FeeId,FeeTypeName,Frequency,Amount}]}     -> 201, same result
//   POST {session,transportfees:[{FeeId,DistanceKM,Amount}]}               -> 201, same result
// A row with a known FeeId is changed, one without is added. These are the "classFees" and
// "transportFees" that UpdateFees.php and FeesPayment.php read.
package stubserver;

import static stubserver.SchoolServer.array;
import static stubserver.SchoolServer.money;
import static stubserver.SchoolServer.obj;
import static stubserver.SchoolServer.rows;
import static stubserver.SchoolServer.str;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class FeeSetupPaths implements ScreenPaths {

    private final SchoolServer server;

    FeeSetupPaths(SchoolServer server) {
        this.server = server;
    }

    @Override
    public JsonObject handle(String api, SchoolServer.Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in) {
        if (!api.equals("V4") || !path.equals("FeeSetup.php")) return null;
        String s = str(in, "session").isEmpty() ? session : str(in, "session"), classId = str(in, "ClassId");
        String message = "Fee setup";
        if (r.method.equals("POST")) {
            boolean transport = in.has("transportfees");
            if (!transport && SchoolServer.find(org, "classes", "ClassId", classId) == null) return obj("code", 404, "message", "Class not found");
            List<JsonObject> sent = rows(in, transport ? "transportfees" : "fees");
            for (JsonObject f : sent) {
                String refused = str(f, transport ? "DistanceKM" : "FeeTypeName").trim().isEmpty() ? "A name is required"
                        : !str(f, "Amount").trim().matches("\\d+(\\.\\d+)?") ? "Amount must be a number"
                        : !transport && !str(f, "Frequency").matches("Monthly|Session") ? "Frequency must be Monthly or Session" : null;
                if (refused != null) return obj("code", 400, "message", refused);
            }
            for (JsonObject f : sent) {
                JsonObject row = null;
                for (JsonObject old : fees(org, s, transport ? null : classId)) if (str(old, "FeeId").equals(str(f, "FeeId"))) row = old;
                if (row == null) {
                    row = obj("FeeId", server.newId(transport ? "T" : "F"), "Session", s);
                    if (!transport) row.addProperty("ClassId", classId);
                    org.getAsJsonArray(transport ? "transportFees" : "classFees").add(row);
                }
                row.addProperty(transport ? "DistanceKM" : "FeeTypeName", str(f, transport ? "DistanceKM" : "FeeTypeName").trim());
                if (!transport) row.addProperty("Frequency", str(f, "Frequency"));
                row.addProperty("Amount", money(SchoolServer.num(f, "Amount")));
            }
            message = (transport ? "Transport" : "Class") + " fees saved";
        }
        List<JsonObject> fees = new ArrayList<>(), transportFees = new ArrayList<>();
        for (JsonObject f : fees(org, s, classId)) {
            fees.add(obj("FeeId", str(f, "FeeId"), "FeeTypeName", str(f, "FeeTypeName"), "Frequency", str(f, "Frequency"), "ActualAmount", str(f, "Amount")));
        }
        for (JsonObject t : fees(org, s, null)) {
            transportFees.add(obj("FeeId", str(t, "FeeId"), "DistanceKM", str(t, "DistanceKM"), "ActualAmount", str(t, "Amount")));
        }
        return obj("code", r.method.equals("POST") ? 201 : 200, "message", message,
                "result", obj("fees", array(fees), "transportfees", array(transportFees)));
    }

    /** The session's class fees of classId, or its transport fees when classId is null. */
    private static List<JsonObject> fees(JsonObject org, String session, String classId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : rows(org, classId == null ? "transportFees" : "classFees")) {
            if (str(f, "Session").equals(session) && (classId == null || str(f, "ClassId").equals(classId))) list.add(f);
        }
        return list;
    }
}
