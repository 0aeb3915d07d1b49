/*
 * Shows the paid fee receipts of one student for one school session. The receipts come from the
 * server's fee-payment endpoint. Parents and students skip the pickers and load their own receipts
 * by the logged-in id. Other users first load class sections and registered students with two
 * parallel requests, then choose a section and a student from spinners. Changing the section
 * rebuilds the student spinner, and changing the student or session requests the receipt list
 * again, which the shared adapter redraws. getFeeListOfPaid is a public entry point: it fetches
 * one transaction's fee lines and opens the confirmation screen with them.
 */
package in.selvenex.school.managefee.feereceipt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.payment.FeeConfirmationActivity;
import in.selvenex.school.managefee.payment.FeeReceipt;
import in.selvenex.school.managefee.payment.Fees;
import in.selvenex.school.models.CreateClass;
import in.selvenex.school.models.RegisteredStudent;
import in.selvenex.school.models.SchoolSession;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.classsection.ClassSectionActivity;
import in.selvenex.school.schoolnew.student.StudentCreateActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeReceiptActivity extends AppCompatActivity {

    private Spinner sp_class, sp_student, sp_session_list;
    private ProgressDialog progressbar;
    private SharedPreferences sp;
    private Calendar cal;
    private Gson gson;
    /**
     * Organization name from preferences, sent as the databaseName query parameter of every
     * request. It is an empty string if it was never stored.
     */
    private String dbName;
    /**
     * logoutAlert makes sure the 503/511 alert appears at most once for this activity instance.
     * clearTop comes from the intent: it turns on preselection of the intent's section and student
     * and changes where Up and Back lead.
     */
    private boolean logoutAlert, clearTop;
    /**
     * Layout that every Snackbar on this screen is attached to.
     */
    private RelativeLayout snackbar;

    /**
     * Empty list handed to the adapter at setup. Later receipt lists reach the adapter through
     * updateList, not through this list.
     */
    private ArrayList<FeeReceipt> studentFeeList = new ArrayList<>();
    /**
     * Every registered student of the stored session, unfiltered. resetStudentListSectionWise
     * picks from it per section.
     */
    private ArrayList<RegisteredStudent> registeredStudentList = new ArrayList<>();
    /**
     * Students of the selected section in student spinner order. openFeeReceipt reads it by the
     * spinner position, so it must stay index-aligned with studentAdmissionIdList and
     * studentAdmissionNameList.
     */
    private ArrayList<RegisteredStudent> studentRegisteredObjList = new ArrayList<>();
    private ArrayList<CreateClass> classListData = new ArrayList<>();
    /**
     * Fee lines of the transaction most recently fetched by getFeeListOfPaid.
     */
    private ArrayList<PaidFeeReceipt> paidTransactionFeeDetailList;
    /**
     * Parallel lists: entry i of classSectionNameList, sectionIdList and classIdList describes the
     * class-section pair at position i of the class spinner.
     */
    private ArrayList<String> classSectionNameList = new ArrayList<>();
    private ArrayList<String> sectionIdList = new ArrayList<>();
    private ArrayList<String> classIdList = new ArrayList<>();
    /**
     * Display names ("name (admission no)") and admission ids of the selected section's students,
     * in the same order as studentRegisteredObjList.
     */
    private ArrayList<String> studentAdmissionNameList = new ArrayList<>();
    private ArrayList<String> studentAdmissionIdList = new ArrayList<>();
    /**
     * Receipts currently shown. Each response replaces the list rather than changing it, and
     * showSnack reads its size to decide on the empty-state message.
     */
    private ArrayList<FeeReceipt> feesTransactionList = new ArrayList<>();
    private ReceiptAdapter adapter;
    private RecyclerView recycler_fee_list;
    private AlertDialog.Builder alert;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private boolean selectedStudentFeeShown = true;
    /**
     * App colour read in setColorApp. It must be set before setupRecycler, because the adapter
     * receives it at construction.
     */
    private int colorIs = 0;
    private ArrayAdapter<String> studentAdapter, adapterSession;
    private ArrayAdapter<String> classAdapter;
    /**
     * The parent's or student's own record from stored StudentData. It stays null if nothing was
     * stored, and openFeeReceipt handles that case.
     */
    private RegisteredStudent registerStudent;
    private ArrayList<String> sessionList = new ArrayList<>();
    private LinearLayout ll_student_fee_list, ll_account_details;

    /**
     * Reads the app colour from Config and paints the action bar and the three spinner titles with
     * it. It looks up views, so it can only run after setContentView.
     */
    private void setColorApp() {
        colorIs = Config.getAppColor(this, true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorIs));
        ((TextView) findViewById(R.id.tv_spinner_fee_receipt_class)).setTextColor(colorIs);
        ((TextView) findViewById(R.id.tv_spinner_fee_receipt_student)).setTextColor(colorIs);
        ((TextView) findViewById(R.id.tv_fee_receipt_session_title)).setTextColor(colorIs);
    }

    /**
     * Builds the screen in this order: views and preferences, session spinner, first data load,
     * then spinner listeners. Android can report a spinner selection when an adapter is set or a
     * selection changes, so getStudentFeeStructure may run several times in a row. Each run
     * cancels the previous tagged fee request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_receipt_list);
        // Show up navigation button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // class, student and session spinners
        sp_class = findViewById(R.id.spinner_fee_receipt_class);
        sp_student = findViewById(R.id.spinner_fee_receipt_student);
        sp_session_list = findViewById(R.id.sp_fee_receipt_session_list);

        // initialize sharedpreference
        sp = Prefs.with(this).getSharedPreferences();


        // get today date
        cal = Calendar.getInstance();

        gson = new Gson();
        dbName = sp.getString("organization_name", "");

        // One non-cancelable dialog serves all four requests. Each response and each error
        // listener cancels it, so it closes after whichever request finishes last.
        progressbar = new ProgressDialog(this);

        progressbar.setCancelable(false);
        progressbar.setMessage(getString(R.string.please_wait));

        setColorApp();

        alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setCancelable(false);


        // setting session
        if (!sp.getString("Session_Data", "").equalsIgnoreCase("")) {
            SchoolSession cl = gson.fromJson(sp.getString("Session_Data", ""),
                    new TypeToken<SchoolSession>() {
                    }.getType());
            sessionList = new ArrayList<>();
            int i = 0, sessionPosition = 0;
            for (SchoolSession obj : cl.getSessionList()) {
                if (sp.getString("session", "").equalsIgnoreCase(obj.getSession()))
                    sessionPosition = i;

                sessionList.add(obj.getSession());
                i++;
            }

            adapterSession = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sessionList);
            sp_session_list.setAdapter(adapterSession);
            if (sessionList.size() >= sessionPosition)
                sp_session_list.setSelection(sessionPosition);
        }

        snackbar = findViewById(R.id.ll_fee_receipt);

        // Defaults to false when the caller did not pass the extra.
        clearTop = getIntent().getBooleanExtra("clearTop", false);

        //---------------------------   User Type Hided spinner class & Student --------------------------------------------------------
        if (sp.getString("user_type", "").equalsIgnoreCase("Parent") ||
                sp.getString("user_type", "").equalsIgnoreCase("Student")) {

            ((LinearLayout) findViewById(R.id.ll_fee_receipt_select_class_student)).setVisibility(View.GONE);
            // Parents and students skip the class and student pickers. Their own record is read
            // from stored StudentData, and only the first result is kept.
            if (!(sp.getString("StudentData", "").equalsIgnoreCase(""))) {
                RegisteredStudent obj = gson.fromJson(sp.getString("StudentData", ""),
                        new TypeToken<RegisteredStudent>() {
                        }.getType());
                registerStudent = obj.getResult().get(0);
                // Receipts are requested at once, because no picker has to be filled first.
                getStudentFeeStructure();
            }
        } else {
            // Staff: both lists load in parallel, and either arrival order ends with a filled
            // student spinner. If classes arrive first, setting the class spinner's selection
            // rebuilds the students, and the later student response rebuilds them again. If
            // students arrive first, their handler skips the rebuild because sectionIdList is
            // still empty, and the class spinner selection does it later.
            getClassListFromServer();
            getRegisteredStudentListFromServer();
        }
        //----------------------------------check internet--------------------------------------
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("internetAvailable")) {
                    Log.e("internet", "available");

                    if (!sp.getString("user_type", "").equalsIgnoreCase("Parent") &&
                            !sp.getString("user_type", "").equalsIgnoreCase("Student")) {
                        if (classListData.size() == 0)
                            getClassListFromServer();
                        if (registeredStudentList.size() == 0)
                            getRegisteredStudentListFromServer();
                    } else {
                        getStudentFeeStructure();
                        // don't get un used fields for parent
                    }

                }
            }
        };


        recycler_fee_list = findViewById(R.id.rv_fee_receipt_list);
        // Runs after setColorApp, so the adapter is built with the real app colour rather than 0.
        setupRecycler();

        // A new session only changes the fee request. Class and student lists stay loaded with the
        // stored session, not the spinner's.
        sp_session_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getStudentFeeStructure();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The student spinner position indexes studentAdmissionIdList, which
        // getStudentFeeStructure reads to pick the admission id.
        sp_student.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getStudentFeeStructure();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The picked section and class ids are saved with commit, which writes them synchronously,
        // so setUpClassSpinner can restore the section on a later visit. Example: picking position
        // 2 of pairs "5 A", "5 B", "6 A" saves the third section id and lists only the students of
        // that section.
        sp_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sp.edit().putString("LAST_USED_SECTION_ID", sectionIdList.get(position)).putString("LAST_USED_CLASS_ID", classIdList.get(position)).commit();
                resetStudentListSectionWise(sectionIdList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Builds a filter of admission id, session and the date, wraps it as {"filter":{...}} in the
     * data parameter of a GET to FeesPayment.php, and shows the returned receipts. For staff it
     * needs at least one class section and one student loaded. Otherwise no request is sent and
     * only the empty-state snackbar appears.
     */
    private void getStudentFeeStructure() {

        Map<String, String> filter = new LinkedHashMap<>();

        boolean studentSelected = false;
        if (sp.getString("user_type", "").equalsIgnoreCase("Parent") ||
                sp.getString("user_type", "").equalsIgnoreCase("Student")) {

            //for parent student

            filter.put("admissionId", sp.getString("loggedUserID", "not found"));
            studentSelected = true;

        } else {
            if (classSectionNameList.size() > 0
                    && studentAdmissionIdList.size() > 0) {

                // Valid because the student spinner's entries and studentAdmissionIdList come from
                // the same loop in resetStudentListSectionWise.
                filter.put("admissionId", studentAdmissionIdList.get(sp_student.getSelectedItemPosition()));
                studentSelected = true;
            }
        }

        if (studentSelected) {
            progressbar.show();
            if (sp.getString("user_type", "").equalsIgnoreCase("Parent") ||
                    sp.getString("user_type", "").equalsIgnoreCase("Student")) {

                //for parent student

                filter.put("admissionId", sp.getString("loggedUserID", "not found"));
            } else {
                filter.put("admissionId", studentAdmissionIdList.get(sp_student.getSelectedItemPosition()));

            }

            // Uses the session spinner's selected name. When the spinner has no selection (no
            // Session_Data was stored), it falls back to the stored session.
            filter.put("session", sp_session_list.getSelectedItemPosition() != AdapterView.INVALID_POSITION ? sp_session_list.getSelectedItem().toString() : sp.getString("session", ""));
            // cal was taken once in onCreate, so this is the date the screen opened.
            // Calendar.MONTH counts from 0, hence the +1. Day 5 of the third month gives "5-3-"
            // followed by the year, with no zero padding.
            filter.put("monthYear", cal.get(Calendar.DATE) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR));

            Map<String, JSONObject> data = new LinkedHashMap<>();
            data.put("filter", new JSONObject(filter));

            // Host, version prefix and script name are joined with no separator, so the stored
            // values must carry their own slashes.
            String urlupdate = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "FeesPayment.php"
                    + "?" + "databaseName" + "=" + dbName + "&" + "data" + "=" + new JSONObject(data);
            Log.e("studentFeeUrl", urlupdate);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlupdate,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            DbHandler.longInfo(response);
                            Log.e("getStudentData", response);


                            progressbar.cancel();

                            // Cleared before parsing, so every non-200 code and every JSON failure
                            // ends with an empty list and the no-fees notice.
                            feesTransactionList = new ArrayList<>();
                            JSONObject Jobject;

                            try {

                                Jobject = new JSONObject(response);
                                if (Jobject.optInt("code") == 200) {
                                    Fees fees = gson.fromJson(response, new TypeToken<Fees>() {
                                    }.getType());

                                    // The receipt list sits inside the nested result object of the
                                    // parsed response.
                                    Fees obj = fees.getResult();

                                    feesTransactionList = obj.getPaidFeeReciept();

                                } else if (Jobject.optString("code").equalsIgnoreCase("503")
                                        || Jobject.optString("code").equalsIgnoreCase("511")) {
                                    // A 503 or 511 code shows Config's alert once. It is skipped
                                    // while the activity is finishing, because a dialog needs a
                                    // live window.
                                    if (!logoutAlert & !isFinishing()) {
                                        Config.responseVolleyHandlerAlert(FeeReceiptActivity.this, "" + Jobject.optInt("code"),
                                                Jobject.optString("message"));
                                        logoutAlert = true;
                                    }

                                } else if (Jobject.optString("code").equalsIgnoreCase("502")) {
                                    Config.responseSnackBarHandler(
                                            getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
                                            snackbar);
                                } else {
                                    // Any other code shows the server's own message.
                                    Config.responseSnackBarHandler(Jobject.optString("message"),
                                            snackbar);
                                }
                                showFeeReceiptList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The emptied list is shown too, with its no-fees notice.
                                showFeeReceiptList();
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // On a network error the list is not touched, so previously shown
                            // receipts stay visible.
                            Log.e("getStudentData", volleyError.toString());
                            progressbar.cancel();

                            Config.responseVolleyErrorHandler(FeeReceiptActivity.this, volleyError, snackbar);


                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> params = new LinkedHashMap<>();

                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return super.getHeaders();
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new LinkedHashMap<>();


                    return params;
                }
            };
            // Volley's default timeout, retry count and backoff.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            String TAG_JSON_OBJECT = "getFeePayment";
            stringRequest.setTag(TAG_JSON_OBJECT);
            // Drops any pending request with this tag first, so rapid spinner changes leave only
            // the latest request. getFeeListOfPaid uses the same tag, so opening a receipt also
            // cancels a pending list load, and the other way round.
            AppRequestQueueController.getInstance(this).cancelRequestByTag("getFeePayment");
            AppRequestQueueController.getInstance(this).addToRequestQueue(stringRequest, TAG_JSON_OBJECT);

        } else {
            // Staff with no section or student loaded get the empty-state snackbar instead of a
            // request.
            showSnack();
        }


    }

    /**
     * Pushes the current list to the adapter, then lets showSnack explain an empty result.
     */
    private void showFeeReceiptList() {
        adapter.updateList(feesTransactionList);
        showSnack();
    }

    /**
     * Rebuilds the student spinner with the students of one section, kept in three parallel lists
     * in registeredStudentList order. Example: students A (s1), B (s2), C (s1) with sectionId s1
     * give the entries A and C. If the intent's admission id is C's, j becomes 1. With clearTop
     * that position is preselected.
     */
    private void resetStudentListSectionWise(String sectionId) {
        studentAdmissionIdList = new ArrayList<>();
        studentAdmissionNameList = new ArrayList<>();
        studentRegisteredObjList = new ArrayList<>();

        // May be null when the screen was opened without clearTop. It is only compared when
        // clearTop is set.
        String studentAdmissionId = getIntent().getStringExtra("studentAdmissionId");
        Log.e("studentAdmissionId", studentAdmissionId + " " + clearTop + " " + sectionId);

        // i counts matched students only, so j is a position in the filtered spinner list, not in
        // registeredStudentList.
        int i = 0, j = 0;
        for (RegisteredStudent obj : registeredStudentList) {

            if (obj.getSectionId().equalsIgnoreCase(sectionId)) {
                studentRegisteredObjList.add(obj);
                studentAdmissionNameList.add(obj.getStudentName() + " (" + obj.getAdmissionNo() + ")");
                studentAdmissionIdList.add(obj.getAdmissionId());

                Log.e("MAtch", j + " tester " + studentAdmissionId + " " + obj.getAdmissionId());

                // With duplicate admission ids, the last match sets j.
                if (clearTop)
                    if (studentAdmissionId.equalsIgnoreCase(obj.getAdmissionId())) {
                        Log.e("MAtch", i + " tester " + studentAdmissionId + " " + obj.getAdmissionId() + " " + "matched");
                        j = i;
                    }
                i++;
            }
        }

        studentAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, studentAdmissionNameList);
        studentAdapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        // A fresh adapter is set on every rebuild. Any selection the spinner then reports reaches
        // its listener, which requests that student's receipts.
        sp_student.setAdapter(studentAdapter);
        // An empty section clears the receipts. showSnack then reports that no students exist,
        // provided class sections are loaded.
        if (studentAdmissionNameList.size() == 0) {
            feesTransactionList = new ArrayList<>();
            showFeeReceiptList();
        }

        // The intent's student is preselected only for a clearTop launch. selectedStudentFeeShown
        // is never set to false in this class.
        if (clearTop && selectedStudentFeeShown) {

            if (studentAdmissionNameList.size() > 0)
                sp_student.setSelection(j);
        }
    }


    // fetching class and sections
    private void getClassListFromServer() {
        // GET to ClassApi.php with action=join and the stored session. For any parsed response,
        // even an error code, setUpClassSpinner runs. On a non-200 code the earlier classListData
        // is kept, so an empty result still produces the classes-not-available snackbar.
        progressbar.show();

        String urlupdate = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "ClassApi.php"
                + "?" + "databaseName" + "=" + dbName + "&" + "action" + "=" + "join" + "&" + "session" + "=" + sp.getString("session", "");

        Log.d("fetchClassList", urlupdate);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlupdate,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DbHandler.longInfo(response);

                        Log.e("getClassData", response);

                        progressbar.cancel();
                        JSONObject Jobject;
                        try {

                            Jobject = new JSONObject(response);
                            if (Jobject.optInt("code") == 200) {
                                CreateClass cl = gson.fromJson(response,
                                        new TypeToken<CreateClass>() {
                                        }.getType());
                                classListData = cl.getResult();

                            } else if (Jobject.optString("code").equalsIgnoreCase("503")
                                    || Jobject.optString("code").equalsIgnoreCase("511")) {

                                if (!logoutAlert & !isFinishing()) {
                                    Config.responseVolleyHandlerAlert(FeeReceiptActivity.this, "" + Jobject.optInt("code"),
                                            Jobject.optString("message"));
                                    logoutAlert = true;
                                }

                            } else if (Jobject.optString("code").equalsIgnoreCase("502")) {
                                Config.responseSnackBarHandler(
                                        getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
                                        snackbar);
                            }
                            setUpClassSpinner();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not JSON is reported through the same handler as a
                            // Volley ParseError, and the spinner is not rebuilt.
                            Config.responseVolleyErrorHandler(FeeReceiptActivity.this, new ParseError(e), snackbar);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("getClassData", volleyError.toString());
                        progressbar.cancel();

                        Config.responseVolleyErrorHandler(FeeReceiptActivity.this, volleyError, snackbar);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new LinkedHashMap<>();

                params.put("Content-Type", "application/x-www-form-urlencoded");
                return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new LinkedHashMap<>();


                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued without a tag, so the tagged cancellations of fee requests leave it alone.
        AppRequestQueueController.getInstance(this).addToRequestQueue(stringRequest);
    }

    // set up class spinner
    private void setUpClassSpinner() {
        classSectionNameList = new ArrayList<>();
        sectionIdList = new ArrayList<>();


        int pos = 0, i = 0, j = 0;
        // Stays "" unless clearTop is set, which also guards the comparison below.
        String studentSectionId = "";
        if (clearTop)
            studentSectionId = getIntent().getStringExtra("studentSectionId");
        // convert parent data object to child class and name for spinner(class + sec)
        for (CreateClass cl: classListData)
            for (CreateClass obj : cl.getSectionList()) {
                classIdList.add(cl.getClassId());
                classSectionNameList.add(cl.getClassName() + " " + obj.getSectionName());
                sectionIdList.add(obj.getSectionId());
                if (clearTop)
                    if (studentSectionId.equalsIgnoreCase(obj.getSectionId())) {
                        pos = i;
                    }

                // Case-insensitive match against the section saved by the class listener. j stays
                // 0 when nothing matches.
                if (sp.getString("LAST_USED_SECTION_ID", "").equalsIgnoreCase(obj.getSectionId()))
                    j = i;

                i++;
            }
        classAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, classSectionNameList);
        classAdapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        sp_class.setAdapter(classAdapter);
        if (classSectionNameList.size() > 0) {
            // Without clearTop, j overrides pos. With clearTop, pos from the intent's section
            // stays selected.
            sp_class.setSelection(pos);
            if (!clearTop)
            sp_class.setSelection(j);

            // For a clearTop launch, the chosen section's students are rebuilt right here, so the
            // intent's student can be preselected as soon as classes arrive.
            if (clearTop){
                if (sectionIdList.size() >= sp_class.getSelectedItemPosition())
                    resetStudentListSectionWise(sectionIdList.get(sp_class.getSelectedItemPosition()));
            }

        } else {
            // No sections at all: showSnack offers to create a class.
            showSnack();
        }


    }

    // fetching registered student list
    public void getRegisteredStudentListFromServer() {
        progressbar.show();

        Map<String, String> data = new LinkedHashMap<>();

        data.put("Session", sp.getString("session", ""));

        String urlupdate = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "StudentRegistrationApi.php"
                + "?" + "databaseName" + "=" + dbName + "&" + "action" + "=" + "studentParentGet" + "&" + "data" + "=" + new JSONObject(data);
        Log.e("studentFetUrl", urlupdate);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlupdate,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DbHandler.longInfo(response);

                        Log.e("getStudentData", response);


                        progressbar.cancel();

                        JSONObject Jobject;
                        try {

                            Jobject = new JSONObject(response);
                            if (Jobject.optInt("code") == 200) {
                                RegisteredStudent rs = gson.fromJson(response,
                                        new TypeToken<RegisteredStudent>() {
                                        }.getType());

                                registeredStudentList = rs.getResult();

                            } else if (Jobject.optString("code").equalsIgnoreCase("503")
                                    || Jobject.optString("code").equalsIgnoreCase("511")) {
                                if (!logoutAlert & !isFinishing()) {
                                    Config.responseVolleyHandlerAlert(FeeReceiptActivity.this, "" + Jobject.optInt("code"),
                                            Jobject.optString("message"));
                                    logoutAlert = true;
                                }

                            } else if (Jobject.optString("code").equalsIgnoreCase("502")) {
                                Config.responseSnackBarHandler(
                                        getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
                                        snackbar);
                            }
                            if (sectionIdList.size() > 0
                                    && !isFinishing())
                                resetStudentListSectionWise(sectionIdList.get(sp_class.getSelectedItemPosition()));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Config.responseVolleyErrorHandler(FeeReceiptActivity.this, new ParseError(e), snackbar);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("getStudentData", volleyError.toString());
                        progressbar.cancel();

                        Config.responseVolleyErrorHandler(FeeReceiptActivity.this, volleyError, snackbar);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new LinkedHashMap<>();

                params.put("Content-Type", "application/x-www-form-urlencoded");
                return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new LinkedHashMap<>();


                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppRequestQueueController.getInstance(this).addToRequestQueue(stringRequest);
    }


    //setup recyclerview
    private void setupRecycler() {
        // The adapter starts with an empty list and the app colour. Later lists arrive through
        // updateList in showFeeReceiptList.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler_fee_list.setLayoutManager(mLayoutManager);
        adapter = new ReceiptAdapter(
                this, studentFeeList, colorIs
        );
        recycler_fee_list.setAdapter(adapter);
    }


    @Override
    public void onResume() {
        // Registered here and removed in onPause, so connectivity broadcasts are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("internetAvailable"));
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();

    }


    /**
     * Turns each paid fee line into a Fees entry (name, amount paid, month-year, true) and opens
     * FeeConfirmationActivity with isNotPaid false, the transaction id, its date and the student.
     * An empty line list shows a snackbar instead of opening the screen.
     */
    public void openFeeReceipt(String transactionId, String date, ArrayList<PaidFeeReceipt> paidTransactionFeeDetailList) {

        ArrayList<Fees> feeList = new ArrayList<>();

        for (PaidFeeReceipt feeReceipt : paidTransactionFeeDetailList) {
            feeList.add(new Fees(feeReceipt.FeeName, feeReceipt.AmountPaid, feeReceipt.getMonthYear(), true));
        }


        if (feeList.size() > 0) {
            if (sp.getString("user_type", "").equalsIgnoreCase("Parent") ||
                    sp.getString("user_type", "").equalsIgnoreCase("Student")) {

                //for parent student

                // Without stored StudentData there is no student yet; an empty one carries the
                // signed-in admission id.
                if (registerStudent == null) registerStudent = new RegisteredStudent();
                // The admission id always comes from the signed-in id, even when StudentData
                // supplied the record.
                registerStudent.setAdmissionId(sp.getString("loggedUserID", "not found"));


                startActivity(new Intent(this, FeeConfirmationActivity.class)
                        .putExtra("isNotPaid", false)
                        .putExtra("feeList", feeList)
                        .putExtra("date", date)
                        .putExtra("transactionId", transactionId)
                        .putExtra("registerStudentObj", registerStudent)
                );


            } else {

                // Takes the student object at the spinner's current position, which must match the
                // list built by resetStudentListSectionWise.
                startActivity(new Intent(this, FeeConfirmationActivity.class)
                        .putExtra("isNotPaid", false)
                        .putExtra("feeList", feeList)
                        .putExtra("date", date)
                        .putExtra("transactionId", transactionId)
                        .putExtra("registerStudentObj", studentRegisteredObjList.get(sp_student.getSelectedItemPosition()))
                );
            }

            // Slide-in animation for the confirmation screen.
            overridePendingTransition(R.anim.enter, R.anim.nothing);
        } else {
            Snackbar snackbar = Snackbar.make(this.snackbar, getString(R.string.no_fee_available), Snackbar.LENGTH_LONG)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
            snackbar.show();

        }
    }


    private ArrayList<RegisteredStudent> filter(ArrayList<RegisteredStudent> models, String query) {
        query = query.toLowerCase();
        final ArrayList<RegisteredStudent> filteredModelList = new ArrayList<>();
        for (RegisteredStudent model : models) {
            final String text = model.getAdmissionId().toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * GET to FeesPayment.php with action=reciept and a TransactionId filter. On 200 it stores the
     * fee lines and passes them, with the tapped receipt's id and date, to openFeeReceipt. It
     * shares the "getFeePayment" tag with the list request, so each cancels the other's pending
     * call.
     */
    public void getFeeListOfPaid(final FeeReceipt feeReceiptObj) {
        progressbar.show();
        Map<String, String> filter = new LinkedHashMap<>();

        filter.put("TransactionId", feeReceiptObj.getTransactionId());

        Map<String, JSONObject> data = new LinkedHashMap<>();
        data.put("filter", new JSONObject(filter));


        String urlupdate = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "FeesPayment.php"
                + "?" + "databaseName" + "=" + dbName + "&" + "action=reciept" + "&" + "data" + "=" + new JSONObject(data);
        Log.e("studentPaidFeeUrl", urlupdate);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlupdate,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DbHandler.longInfo(response);
                        Log.e("getStudentPaidData", response);


                        progressbar.cancel();

                        JSONObject Jobject;

                        try {

                            Jobject = new JSONObject(response);
                            if (Jobject.optInt("code") == 200) {
                                PaidFeeReceipt paidFeeReceipts = gson.fromJson(response, new TypeToken<PaidFeeReceipt>() {
                                }.getType());

                                PaidFeeReceipt obj = paidFeeReceipts.getResult();

                                // Kept in the field as well as passed on directly.
                                paidTransactionFeeDetailList = obj.getFeePaidDetails();

                                openFeeReceipt(feeReceiptObj.getTransactionId(), feeReceiptObj.getTransactionDate(), paidTransactionFeeDetailList);

                            } else if (Jobject.optString("code").equalsIgnoreCase("503")
                                    || Jobject.optString("code").equalsIgnoreCase("511")) {
                                if (!logoutAlert & !isFinishing()) {
                                    Config.responseVolleyHandlerAlert(FeeReceiptActivity.this, "" + Jobject.optInt("code"),
                                            Jobject.optString("message"));
                                    logoutAlert = true;
                                }

                            } else if (Jobject.optString("code").equalsIgnoreCase("502")) {
                                Config.responseSnackBarHandler(
                                        getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
                                        snackbar);
                            } else {
                                // Any other code clears the stored lines and shows the server's
                                // message.
                                paidTransactionFeeDetailList = new ArrayList<>();
                                Snackbar snackbar = Snackbar.make(FeeReceiptActivity.this.snackbar, Jobject.optString("message"), Snackbar.LENGTH_LONG)
                                        .setAction(R.string.retry, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                snackbar.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Config.responseVolleyErrorHandler(FeeReceiptActivity.this, new ParseError(e), snackbar);
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("getStudentData", volleyError.toString());
                        progressbar.cancel();

                        Config.responseVolleyErrorHandler(FeeReceiptActivity.this, volleyError, snackbar);


                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new LinkedHashMap<>();

                params.put("Content-Type", "application/x-www-form-urlencoded");
                return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new LinkedHashMap<>();


                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        String TAG_JSON_OBJECT = "getFeePayment";

        stringRequest.setTag(TAG_JSON_OBJECT);
        AppRequestQueueController.getInstance(this).cancelRequestByTag("getFeePayment");
        AppRequestQueueController.getInstance(FeeReceiptActivity.this).addToRequestQueue(stringRequest, TAG_JSON_OBJECT);


    }

    /**
     * With clearTop it starts AdminNavigationDrawerNew and then finishes. Otherwise it only
     * finishes with a slide-out animation. Returning true marks Up as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (clearTop) {
            startActivity(new Intent(FeeReceiptActivity.this, AdminNavigationDrawerNew.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
        } else {
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.slide_out);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (clearTop) {
            startActivity(new Intent(FeeReceiptActivity.this, AdminNavigationDrawerNew.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
        } else {
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.slide_out);
        }
    }

    /**
     * Shows at most one empty-state message, checked in priority order: no class sections, then no
     * students in the section, then no receipts. The first two apply only to staff, so parents and
     * students can only get the no-fees message. Example: staff with sections loaded but an empty
     * section see the students message, even though the receipt list is also empty.
     */
    private void showSnack() {
        if (classSectionNameList.size() == 0 && !sp.getString("user_type", "").equalsIgnoreCase("Parent") &&
                !sp.getString("user_type", "").equalsIgnoreCase("Student")) {
            Snackbar snackbar = Snackbar.make(FeeReceiptActivity.this.snackbar, getString(R.string.classes_not_available), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.create_class), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action opens the create screen only when the stored permission
                            // flag is true, and finishes this screen. Without the flag it shows a
                            // toast and stays.
                            if (!sp.getBoolean("CREATE_CLASS_SECTION_PERMISSION", false)) {
                                Toast.makeText(FeeReceiptActivity.this, "Permission not available : CREATE CLASS SECTION !", Toast.LENGTH_SHORT).show();
                            } else {
                                startActivity(new Intent(FeeReceiptActivity.this, ClassSectionActivity.class));
                                finish();
                                overridePendingTransition(R.anim.enter, R.anim.nothing);
                            }

                        }
                    });
            // An explicit 5000 ms replaces the LENGTH_LONG given at creation.
            snackbar.setDuration(5000);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.bottomTabSelector));
            snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_dark));
            snackbar.show();
        } else if (studentAdmissionIdList.size() == 0
                && !sp.getString("user_type", "").equalsIgnoreCase("Parent") &&
                !sp.getString("user_type", "").equalsIgnoreCase("Student")) {
            Snackbar snackbar = Snackbar.make(FeeReceiptActivity.this.snackbar, getString(R.string.students_not_available), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.create_student), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same permission gate as the class action, using the student-creation
                            // flag.
                            if (!sp.getBoolean("CREATE_STUDENT_PERMISSION", false)) {
                                Toast.makeText(FeeReceiptActivity.this, "Permission not available : CREATE STUDENT !", Toast.LENGTH_SHORT).show();
                            } else {
                                startActivity(new Intent(FeeReceiptActivity.this, StudentCreateActivity.class));
                                finish();
                                overridePendingTransition(R.anim.enter, R.anim.nothing);
                            }

                        }
                    });
            snackbar.setDuration(5000);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.bottomTabSelector));
            snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_dark));
            snackbar.show();

        } else if (feesTransactionList.size() == 0) {
            Snackbar snackbar = Snackbar.make(FeeReceiptActivity.this.snackbar, getString(R.string.fees_not_available), Snackbar.LENGTH_LONG)
                    .setAction("", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
            // The no-fees notice stays for 2000 ms, shorter than the two messages above.
            snackbar.setDuration(2000);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(getResources().getColor(R.color.bottomTabSelector));
            snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_dark));
            snackbar.show();
        }

    }
}
