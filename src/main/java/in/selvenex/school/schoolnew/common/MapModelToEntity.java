package in.selvenex.school.schoolnew.common;

import in.selvenex.school.schoolnew.DB.SchoolAccountsEntity;
import in.selvenex.school.schoolnew.DB.SchoolSubjectsEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the server's JSON arrays onto entities. JSON keys read (same names as the entity fields):
 * - subjects (result.subjects): "SubjectId" (required), "SubjectName", "SubjectAbb",
 *   "SubjectStatus", "Session".
 * - accounts (result.accounts): "AccountId" (required), "AccountName", "AccountType" (the
 *   MasterEntryId of the account type), "accountTypeName" (its MasterEntryValue),
 *   "OpeningBalance", "AccountBalance", "AccountDate" (dd-MM-yyyy), "AccountStatus".
 * Values may be strings or numbers; a missing or null optional key becomes "".
 */
public class MapModelToEntity {

    public static ArrayList<SchoolSubjectsEntity> mapSubjectModelToEntity(JSONArray subjects)
            throws JSONException {
        ArrayList<SchoolSubjectsEntity> list = new ArrayList<>();
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject o = subjects.getJSONObject(i);
            SchoolSubjectsEntity entity = new SchoolSubjectsEntity();
            entity.SubjectId = o.getString("SubjectId");
            entity.SubjectName = str(o, "SubjectName");
            entity.SubjectAbb = str(o, "SubjectAbb");
            entity.SubjectStatus = str(o, "SubjectStatus");
            entity.Session = str(o, "Session");
            list.add(entity);
        }
        return list;
    }

    public static ArrayList<SchoolAccountsEntity> mapSchoolAccountsToEntity(JSONArray accounts)
            throws JSONException {
        ArrayList<SchoolAccountsEntity> list = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject o = accounts.getJSONObject(i);
            SchoolAccountsEntity entity = new SchoolAccountsEntity();
            entity.AccountId = o.getString("AccountId");
            entity.AccountName = str(o, "AccountName");
            entity.AccountType = str(o, "AccountType");
            entity.accountTypeName = str(o, "accountTypeName");
            entity.OpeningBalance = str(o, "OpeningBalance");
            entity.AccountBalance = str(o, "AccountBalance");
            entity.AccountDate = str(o, "AccountDate");
            entity.AccountStatus = str(o, "AccountStatus");
            list.add(entity);
        }
        return list;
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }
}
