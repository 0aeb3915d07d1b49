// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
//   POST /V5/classSection/classSections   {ClassName, Sections:"A,B", Session} -> result.classSections
//        (every section of the session, as GET home/data gives them). The class is kept in the
//        organisation's "classes", which V4 ClassApi.php and home/data read.
package stubserver;

import static stubserver.SchoolServer.obj;
import static stubserver.SchoolServer.rows;
import static stubserver.SchoolServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

final class ClassSectionPaths implements ScreenPaths {

    private final SchoolServer server;

    ClassSectionPaths(SchoolServer server) {
        this.server = server;
    }

    @Override
    public JsonObject handle(String api, SchoolServer.Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in) {
        if (!api.equals("V5") || !(r.method + " " + path).equals("POST classSection/classSections")) return null;
        if (!str(in, "Session").isEmpty()) session = str(in, "Session");
        String name = str(in, "ClassName").trim();
        Set<String> names = new LinkedHashSet<>();
        for (String s : str(in, "Sections").split(",")) if (!s.trim().isEmpty()) names.add(s.trim());
        if (name.isEmpty() || names.isEmpty()) return obj("code", "400", "message", "Class name and at least one section are required");
        for (JsonObject c : rows(org, "classes")) {
            if (str(c, "Session").equals(session) && str(c, "ClassName").equalsIgnoreCase(name)) {
                return obj("code", "400", "message", "Class " + name + " already exists");
            }
        }
        JsonArray sections = new JsonArray();
        for (String s : names) sections.add(obj("SectionId", server.newId("S"), "SectionName", s));
        org.getAsJsonArray("classes").add(obj("ClassId", server.newId("C"), "ClassName", name, "Session", session, "sections", sections));
        JsonArray all = new JsonArray();
        for (JsonObject c : rows(org, "classes")) {
            if (!str(c, "Session").equals(session)) continue;
            for (JsonObject s : rows(c, "sections")) {
                all.add(obj("SectionId", str(s, "SectionId"), "SectionName", str(s, "SectionName"),
                        "ClassId", str(c, "ClassId"), "ClassName", str(c, "ClassName"), "Session", session));
            }
        }
        return obj("code", "200", "message", "Class " + name + " created with " + names.size() + " sections",
                "result", obj("classSections", all));
    }
}
