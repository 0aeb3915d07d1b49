package in.selvenex.school.models;

import java.util.ArrayList;

/**
 * The school's sessions as stored in the "Session_Data" preference:
 * {"sessionList":[{"Session":"2024-2025"},...]}. Each entry is a SchoolSession too.
 */
public class SchoolSession {

    // List key named after the caller's getter; the row key follows the server's PascalCase
    // (chosen, not given).
    private ArrayList<SchoolSession> sessionList;
    private String Session;

    public ArrayList<SchoolSession> getSessionList() {
        return sessionList;
    }

    public String getSession() {
        return Session;
    }
}
