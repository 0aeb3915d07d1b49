// Stand-in for the school's server (the real one cannot be had), for local runs and tests.
package stubserver;

import com.google.gson.JsonObject;

/**
 * The paths of one family of screens. Called after the V5 token check or the V4 databaseName check;
 * answers null when the path is not one of its own.
 */
interface ScreenPaths {
    /**
     * @param api     "V5" or "V4"
     * @param path    V5: the path after /V5/ (e.g. "studentParent/student"); V4: the file name,
     *                plus "#" + action when the query has an action (e.g. "ClassApi.php#join")
     * @param in      the request's JSON body or its data= parameter, as parsed by Req.input()
     * @param user    V5: the signed-in user's seed row; V4: null
     * @param session V5: the token's session; V4: the organisation's current session
     */
    JsonObject handle(String api, SchoolServer.Req r, String path, JsonObject org, JsonObject user, String session, JsonObject in);
}
