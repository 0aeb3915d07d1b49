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
 * Values may be strings or numbers; a missing optional key becomes "".
 */
public class MapModelToEntity {

    public static ArrayList<SchoolSubjectsEntity> mapSubjectModelToEntity(JSONArray subjects)
            throws JSONException {
        ArrayList<SchoolSubjectsEntity> list = new ArrayList<>();
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject o = subjects.getJSONObject(i);
            SchoolSubjectsEntity entity = new SchoolSubjectsEntity();
            entity.SubjectId = o.getString("SubjectId");
            entity.SubjectName = o.optString("SubjectName");
            entity.SubjectAbb = o.optString("SubjectAbb");
            entity.SubjectStatus = o.optString("SubjectStatus");
            entity.Session = o.optString("Session");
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
            entity.AccountName = o.optString("AccountName");
            entity.AccountType = o.optString("AccountType");
            entity.accountTypeName = o.optString("accountTypeName");
            entity.OpeningBalance = o.optString("OpeningBalance");
            entity.AccountBalance = o.optString("AccountBalance");
            entity.AccountDate = o.optString("AccountDate");
            entity.AccountStatus = o.optString("AccountStatus");
            list.add(entity);
        }
        return list;
    }
}
