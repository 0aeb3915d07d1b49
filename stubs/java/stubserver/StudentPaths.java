// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
package stubserver;

import com.google.gson.JsonObject;

final class StudentPaths implements ScreenPaths {

    private final SchoolServer server;

    StudentPaths(SchoolServer server) {
        this.server = server;
    }

    @Override
    public JsonObject handle(String api, SchoolServer.Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in) {
        return null;
    }
}
