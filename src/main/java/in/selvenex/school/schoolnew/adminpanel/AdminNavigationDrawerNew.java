/*
 * Builds the home screen from the stored preferences: the title from organisation, user type and
 * session, and each button shown or hidden by role (ADMIN, STAFF, STUDENTPARENT) and the
 * permissions saved at sign-in. On creation it checks the two sign-out flags first, and only when
 * neither is set does it request V5/home/data. A "200" result is written to the Room tables on a
 * worker thread in one transaction, after which the chat buttons are enabled. A "401" or "500"
 * answer sets a flag and signs out at once. dropLocalData is also called by sign-in.
 */
package in.selvenex.school.schoolnew.adminpanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.AnotherActivity;
import in.selvenex.school.managefee.feereceipt.FeeReceiptActivity;
import in.selvenex.school.schoolnew.DB.CommunicationPermissionsEntity;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.MasterEntryEntity;
import in.selvenex.school.schoolnew.DB.SchoolClassSectionEntity;
import in.selvenex.school.schoolnew.DB.SchoolStaffEntity;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;
import in.selvenex.school.schoolnew.DB.SchoolSubjectsClassEntity;
import in.selvenex.school.schoolnew.DB.SignedInStaffInformationEntity;
import in.selvenex.school.schoolnew.FirstScreenActivity;
import in.selvenex.school.schoolnew.chat.fragment.RecentChatFragment;
import in.selvenex.school.schoolnew.chat.fragment.SectionGroupFragment;
import in.selvenex.school.schoolnew.chat.fragment.StaffListFragment;
import in.selvenex.school.schoolnew.chat.fragment.StudentListFragment;
import in.selvenex.school.schoolnew.classsection.ClassSectionActivity;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.common.MapModelToEntity;
import in.selvenex.school.schoolnew.elibrary.ElibraryList;
import in.selvenex.school.schoolnew.finance.setup.AccountActivity;
import in.selvenex.school.schoolnew.onlineexam.OnlineExamList;
import in.selvenex.school.schoolnew.student.StudentActivity;
import in.selvenex.school.schoolnew.subject.SubjectActivity;

/**
 * Home: loads the school's data (GET V5/home/data) into MainDatabase, offers the screens the role
 * and permissions allow, hosts the chat fragments, and signs out when a screen came back with
 * NOTAUTHORIZED or ISORGANIZATIONDELETED.
 */
public class AdminNavigationDrawerNew extends AppCompatActivity {

    /**
     * Shared instance from MainDatabase.getDatabase, used on the main thread by showChat and on a
     * worker thread by storeSchoolData.
     */
    private MainDatabase mDb;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_navigation_drawer_new);
        mDb = MainDatabase.getDatabase(this);
        progressBar = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.tv_home_title)).setText(getString(R.string.home_title,
                Gc.getSharedPreference("organization_name", this), Gc.getSharedPreference("user_type", this),
                Gc.getSharedPreference("APPSESSION", this)));

        String role = Gc.getSharedPreference("SIGNEDINUSERROLE", this);
        // Role comparisons ignore case; any other role, such as STUDENTPARENT, leaves both admin
        // and staff false.
        boolean admin = role.equalsIgnoreCase("ADMIN"), staff = role.equalsIgnoreCase("STAFF");
        // Admins may always pay; others need the boolean fee payment permission stored at sign-in,
        // which reads as false when absent.
        boolean payment = admin || Prefs.with(this).getSharedPreferences().getBoolean(Config.FEE_PAYMENT_PERMISSION, false);
        // FEESETUPALLOWED is stored as text, so only "TRUE", in any case, enables it.
        boolean feeSetup = admin || isFlagSet("FEESETUPALLOWED");
        offer(R.id.btn_students, admin || staff, StudentActivity.class);
        // Picker mode of the students screen: each button's tag is the "action" StudentActivity handles.
        ViewGroup picks = findViewById(R.id.ll_student_picks);
        picks.setVisibility(admin || staff ? View.VISIBLE : View.GONE);
        // Starts at 1, so the first child gets no listener; each later child opens StudentActivity
        // with its own tag as the action.
        for (int i = 1; i < picks.getChildCount(); i++)
            picks.getChildAt(i).setOnClickListener(v -> startActivity(new Intent(this, StudentActivity.class).putExtra("action", (String) v.getTag())));
        offer(R.id.btn_subjects, admin || (staff && isFlagSet("SUBJECTDISPLAYALLOWED")), SubjectActivity.class);
        offer(R.id.btn_class_sections, admin || Prefs.with(this).getSharedPreferences()
                .getBoolean(Config.CREATE_CLASS_SECTION_PERMISSION, false), ClassSectionActivity.class);
        // STUDENTPARENT users get false here, since both admin and staff are false for them.
        offer(R.id.btn_accounts, admin || (staff && feeSetup), AccountActivity.class);
        offer(R.id.btn_elibrary, true, ElibraryList.class);
        // Online exams are offered only to STUDENTPARENT users; the e-library and fee receipts are
        // offered to every role.
        offer(R.id.btn_online_exams, role.equalsIgnoreCase("STUDENTPARENT"), OnlineExamList.class);
        offer(R.id.btn_fee_receipts, true, FeeReceiptActivity.class);
        // The fee payment screen is always reachable; only the isPermissionForPayment extra
        // differs by permission.
        findViewById(R.id.btn_fee_payment).setOnClickListener(v -> startActivity(new Intent(this, AnotherActivity.class)
                .putExtra("id", "feePayment").putExtra("isPermissionForPayment", payment)));
        View studentFee = findViewById(R.id.btn_student_fee);
        studentFee.setVisibility(admin || (staff && feeSetup) ? View.VISIBLE : View.GONE);
        studentFee.setOnClickListener(v -> startActivity(new Intent(this, AnotherActivity.class).putExtra("id", "studentFee")));

        findViewById(R.id.btn_chat_recent).setOnClickListener(v -> showChat(new RecentChatFragment()));
        findViewById(R.id.btn_chat_groups).setOnClickListener(v -> showChat(new SectionGroupFragment()));
        findViewById(R.id.btn_chat_staff).setOnClickListener(v -> showChat(new StaffListFragment()));
        findViewById(R.id.btn_chat_students).setOnClickListener(v -> showChat(new StudentListFragment()));

        // Skips the data load when a flag is already set, because signOutIfFlagged has then
        // finished the activity.
        if (!signOutIfFlagged()) loadSchoolData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the home screen rechecks, so a flag set by a screen opened from here
        // signs the user out when that screen closes.
        signOutIfFlagged();
    }

    private boolean isFlagSet(String flag) {
        // Only "TRUE", in any case, counts as set; the "FALSE" stored at sign-in does not.
        return Gc.getSharedPreference(flag, this).equalsIgnoreCase("TRUE");
    }

    private void offer(int buttonId, boolean allowed, Class<? extends Activity> screen) {
        View button = findViewById(buttonId);
        button.setVisibility(allowed ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    /** The chat fragments read the signed-in user's JSON under the key of the role. */
    private void showChat(Fragment fragment) {
        Bundle arguments = new Bundle();
        String role = Gc.getSharedPreference("SIGNEDINUSERROLE", this);
        // Staff get the stored signed-in row as JSON, read synchronously on the main thread, which
        // the database allows; a missing row gives Gson's "null". STUDENTPARENT users get the
        // StudentInformation text stored by the data load, and other roles get empty arguments.
        if (role.equalsIgnoreCase("STAFF")) {
            SignedInStaffInformationEntity staff = mDb.signedInStaffInformationModel().getSignedInStaffInformation();
            arguments.putString("STAFF", new Gson().toJson(staff));
        } else if (role.equalsIgnoreCase("STUDENTPARENT")) {
            arguments.putString("STUDENTPARENT", Gc.getSharedPreference("StudentInformation", this));
        }
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.chat_container, fragment).commit();
    }

    /** Tells the user and signs out when a screen set NOTAUTHORIZED or ISORGANIZATIONDELETED. */
    private boolean signOutIfFlagged() {
        int message;
        // NOTAUTHORIZED wins when both flags are set; the choice only changes the message shown.
        if (isFlagSet("NOTAUTHORIZED")) message = R.string.not_authorized_sign_out;
        else if (isFlagSet("ISORGANIZATIONDELETED")) message = R.string.organization_deleted_sign_out;
        else return false;
        Config.showToast(getApplicationContext(), getString(message));
        // Clearing the preferences also removes the flags, so the sign-in screen does not meet
        // them again.
        dropLocalData(this);
        Intent intent = new Intent(this, FirstScreenActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from sign-in cannot return to
        // an earlier screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        return true;
    }

    /** Drops what a signed-in user left on the device: preferences, the MySchool folder, the local databases. */
    public static void dropLocalData(Context context) {
        // apply() writes in the background, but the in-memory preferences are cleared at once, so
        // reads right after see them empty.
        Prefs.with(context).getSharedPreferences().edit().clear().apply();
        // Removes the Config.FOLDER_NAME folder under external storage and everything in it.
        deleteRecursive(new File(Environment.getExternalStorageDirectory().toString() + "/" + Config.FOLDER_NAME));
        // The Room MainDatabase is not touched here; its tables are replaced by the next home data
        // load.
        DbHandler.getInstance(context).deleteDatabase();
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // listFiles() returns null for a plain file or an unreadable directory, which ends the
        // recursion. Children are deleted first because File.delete removes only empty
        // directories.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    private void loadSchoolData() {
        progressBar.setVisibility(View.VISIBLE);
        String url = Gc.getSharedPreference("HostName", this) + "V5/home/data";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            progressBar.setVisibility(View.GONE);
            switch (response.optString("code")) {
                case "200":
                    JSONObject result = response.optJSONObject("result");
                    // Storing runs on a plain new thread; afterwards it goes back to the main
                    // thread through runOnUiThread for the views.
                    new Thread(() -> storeSchoolData(result)).start();
                    break;
                case "401":
                case "500":
                    HashMap<String, String> flag = new HashMap<>();
                    // 401 sets NOTAUTHORIZED and 500 sets ISORGANIZATIONDELETED. The flag is
                    // stored before signOutIfFlagged reads it back.
                    flag.put(response.optString("code").equals("401") ? "NOTAUTHORIZED" : "ISORGANIZATIONDELETED", "TRUE");
                    Gc.setSharedPreference(flag, this);
                    signOutIfFlagged();
                    break;
                default:
                    // Any other code shows the server's message in a snackbar, and nothing is
                    // stored.
                    Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.ll_home));
                    break;
            }
        }, error -> {
            progressBar.setVisibility(View.GONE);
            Config.responseVolleyErrorHandler(this, error, findViewById(R.id.ll_home));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for the headers when it sends the request, so they carry the
                // preferences of that moment.
                return authHeaders(AdminNavigationDrawerNew.this);
            }
        };
        AppRequestQueueController.getInstance(this).addToRequestQueue(request, "homeData");
    }

    /** The V5 headers every screen sends. */
    public static HashMap<String, String> authHeaders(Activity activity) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("APPKEY", "YOUR_APP_KEY");
        // ORGKEY, DBNAME, USERID, USERTYPE, ACCESSTOKEN and PLANTYPE carry the login answer's
        // values that sign-in saved under these preference keys; for example, userTypeId goes out
        // as USERTYPE.
        headers.put("ORGKEY", Gc.getSharedPreference("organizationKey", activity));
        headers.put("DBNAME", Gc.getSharedPreference("organization_name", activity));
        headers.put("Content-Type", "application/json");
        headers.put("DEVICE", "ANDROID");
        headers.put("DEVICEID", Gc.id(activity));
        headers.put("USERID", Gc.getSharedPreference("USERID", activity));
        headers.put("USERTYPE", Gc.getSharedPreference("UserTypeId", activity));
        headers.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken", activity));
        headers.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, activity));
        return headers;
    }

    /**
     * Turns the array under key into a list of the given element type with Gson, matching JSON
     * names to field names. A missing key gives an empty ArrayList, so the insert after a delete
     * leaves that table empty.
     */
    private <T> List<T> list(JSONObject result, String key, Type type) {
        JSONArray array = result.optJSONArray(key);
        return array == null ? new ArrayList<>() : new Gson().fromJson(array.toString(), type);
    }

    /** Replaces the local tables with the server's data (off the main thread). */
    private void storeSchoolData(JSONObject result) {
        HashMap<String, String> stored = new HashMap<>();
        JSONObject student = result.optJSONObject("studentInformation");
        // A missing studentInformation stores "", overwriting any earlier value, so showChat
        // passes no student JSON in that case.
        stored.put("StudentInformation", student == null ? "" : student.toString());
        JSONArray subjects = result.optJSONArray("subjects"), accounts = result.optJSONArray("accounts");
        // The setup flags, as SubjectActivity and AccountActivity set them when they store a non-empty list.
        if (subjects != null && subjects.length() > 0) stored.put("SUBJECTEXISTS", "EXISTS");
        // An empty or missing list leaves the existing flag unchanged rather than clearing it.
        if (accounts != null && accounts.length() > 0) stored.put("ACCOUNTEXISTS", "EXISTS");
        // Written before the tables, so the flags are saved whatever happens to the transaction.
        Gc.setSharedPreference(stored, this);
        // All tables change in one transaction, so an exception thrown out of it rolls every table
        // back, and LiveData observers are notified after it ends.
        mDb.runInTransaction(() -> {
            // Each table is emptied before its insert, so rows the server no longer sends
            // disappear.
            mDb.schoolStudentModel().deleteStudents();
            mDb.schoolStudentModel().insertStudents(list(result, "students", new TypeToken<List<SchoolStudentEntity>>() {}.getType()));
            mDb.schoolSubjectsModel().deleteSubjects();
            mDb.schoolAccountsModel().deleteSchoolAccounts();
            try {
                // A missing subjects or accounts array becomes an empty one, so that table is left
                // empty.
                mDb.schoolSubjectsModel().insertSubject(MapModelToEntity.mapSubjectModelToEntity(subjects == null ? new JSONArray() : subjects));
                mDb.schoolAccountsModel().insertSchoolAccount(MapModelToEntity.mapSchoolAccountsToEntity(accounts == null ? new JSONArray() : accounts));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDb.schoolSubjectsClassModel().deleteSubjectClassMapping();
            mDb.schoolSubjectsClassModel().insertSubJectClassMapping(list(result, "subjectSectionMapping", new TypeToken<List<SchoolSubjectsClassEntity>>() {}.getType()));
            mDb.schoolClassSectionModel().deleteClassSections();
            mDb.schoolClassSectionModel().insertClassSections(list(result, "classSections", new TypeToken<List<SchoolClassSectionEntity>>() {}.getType()));
            mDb.masterEntryModel().deleteMasterEntries();
            mDb.masterEntryModel().insertMasterEntries(list(result, "masterEntries", new TypeToken<List<MasterEntryEntity>>() {}.getType()));
            mDb.schoolStaffModel().deleteStaff();
            mDb.schoolStaffModel().insertStaff(list(result, "staff", new TypeToken<List<SchoolStaffEntity>>() {}.getType()));
            mDb.communicationPermissionsModel().deleteCommunicationPermissions();
            mDb.communicationPermissionsModel().insertCommunicationPermissions(list(result, "communicationPermissions", new TypeToken<List<CommunicationPermissionsEntity>>() {}.getType()));
            JSONObject staff = result.optJSONObject("signedInStaff");
            // Cleared even when no signedInStaff comes back, so the table then holds no staff row.
            mDb.signedInStaffInformationModel().deleteSignedInStaffInformation();
            if (staff != null) {
                mDb.signedInStaffInformationModel().insertSignedInStaffInformation(
                        new Gson().fromJson(staff.toString(), SignedInStaffInformationEntity.class));
            }
        });
        // Views may only be changed on the main thread, so this worker hands the work to
        // runOnUiThread.
        runOnUiThread(() -> {
            // The chat fragments read the signed-in user's rows, so they open once the data is stored.
            for (int id : new int[]{R.id.btn_chat_recent, R.id.btn_chat_groups, R.id.btn_chat_staff, R.id.btn_chat_students}) {
                findViewById(id).setEnabled(true);
            }
        });
    }
}
