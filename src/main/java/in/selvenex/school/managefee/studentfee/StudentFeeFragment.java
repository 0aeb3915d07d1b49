/*
 * Lets a staff user choose a class section and a student, loads that student's fee amounts and
 * transport (distance) fees from the server, shows them as editable rows with live session and
 * monthly totals, and posts the edited amounts back with an effective month. onCreate prepares
 * preferences, the progress dialog and the connectivity receiver; onActivityCreated starts the
 * class and student list loads. Selecting a class section filters the students, and selecting a
 * student fetches that student's fee structure, which showFeeList turns into rows and a distance
 * spinner. Edits are written back into the shared Fees objects, so calculateAmount and
 * updateStudentFee read the same data. Spinner positions index parallel lists held in fields.
 * Every request carries the fragment tag so it can be cancelled when state is saved or the
 * fragment detaches.
 */
package in.selvenex.school.managefee.studentfee;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.AnotherActivity;
import in.selvenex.school.managefee.payment.Fees;
import in.selvenex.school.models.CreateClass;
import in.selvenex.school.models.RegisteredStudent;
import in.selvenex.school.schoolnew.classsection.ClassSectionActivity;
import in.selvenex.school.schoolnew.student.StudentCreateActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in fields: the lists are replaced with new instances on each load rather
 * than cleared, and spinner positions are used directly as indexes into them.
 */
public class StudentFeeFragment extends Fragment {
    private Button btn_update, btn_effective_date_month_year;
    private TextView tv_fee_payment_total_session, tv_fee_payment_total_monthly;
    private LinearLayout ll_fee_list, snackbar, ll_account_selection;
    private EditText et_distance_amount;
    private TextInputLayout til_distance_amount;
    private TextView tv_fee_not_available;
    /**
     * Reloads any list that is still empty when an "internetAvailable" local broadcast arrives; it
     * is registered only between onResume and onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private RecyclerView rv_assigned_fee_list;
    private SharedPreferences sp;
    private Gson gson;
    private ProgressDialog progressbar;
    private AlertDialog.Builder alert;
    /**
     * Set after the first 503 or 511 answer, so that the session alert is shown once per fragment
     * instance across all of its requests.
     */
    private boolean logoutAlert;
    /**
     * Read from the "organization_name" preference and sent as the databaseName query parameter on
     * every request URL.
     */
    private String dbName;

    private Spinner sp_student;
    /**
     * Holds every student returned for the session, across all sections;
     * resetStudentListSectionWise filters it per section.
     */
    private ArrayList<RegisteredStudent> registeredStudentList = new ArrayList<>();


    private Spinner sp_class, sp_distance_list;
    private ArrayList<CreateClass> classListData = new ArrayList<>();
    /**
     * classSectionNameList, sectionIdList and classIdList are parallel: index i of each describes
     * the same class-section entry, which is class spinner position i.
     */
    private ArrayList<String> classSectionNameList = new ArrayList<>();
    private ArrayList<String> sectionIdList = new ArrayList<>();
    private ArrayList<String> classIdList = new ArrayList<>();
    private ArrayAdapter<String> classAdapter, studentAdapter, distanceAdapter;
    /**
     * The student name and admission id lists are parallel and indexed by student spinner
     * position.
     */
    private ArrayList<String> studentAdmissionNameList = new ArrayList<>();
    private ArrayList<String> studentAdmissionIdList = new ArrayList<>();

    /**
     * Fee rows for the selected student; the row text watchers write edited amounts into these
     * objects, and updateStudentFee sends what they hold.
     */
    private ArrayList<Fees> feesList = new ArrayList<>();
    /**
     * Transport fee options; entry k belongs to distance spinner position k + 1, because position
     * 0 is the "select" placeholder.
     */
    private ArrayList<Fees> transportList = new ArrayList<>();
    private Button btn_assign_new_fee;
    /**
     * Labels for the distance spinner, starting with the placeholder, so a size of 1 or less means
     * the student has no transport fees.
     */
    private ArrayList<String> distanceList = new ArrayList<>();
    /**
     * Holds the chosen effective date; it starts at the current time in onCreate and the date
     * picker opens at its value.
     */
    private Calendar cal;
    /**
     * Zero until onCreate reads the app color; onCreateView runs after onCreate, so the views
     * there receive the real color.
     */
    private int appColor = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container there is no view to attach; the view fields then stay null, which
        // setUpClassSpinner and showFeeList check before touching them.
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_fee_payment, container, false);
        ll_account_selection = (LinearLayout) rootView.findViewById(R.id.ll_fee_payment_account_selection);
        // The shared fee payment layout is reused: the payment date and amount row is hidden, the
        // effective date row is shown, and labels and the button text are replaced below.
        rootView.findViewById(R.id.ll_fee_payment_date_amount_view).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_fee_payment_effective_date_view).setVisibility(View.VISIBLE);
        btn_effective_date_month_year = (Button) rootView.findViewById(R.id.btn_fee_payment_effective_date_month_year);

        ll_fee_list = (LinearLayout) rootView.findViewById(R.id.ll_fee_payment_student_fee_list);
        TextView tv_distance_spinner = (TextView) rootView.findViewById(R.id.tv_fee_payment_spinner_name);
        tv_distance_spinner.setText(getString(R.string.distance));
        tv_distance_spinner.setTextColor(appColor);

        TextView tv_class = (TextView) rootView.findViewById(R.id.tv_sp_fee_payment_class);
        tv_class.setTextColor(appColor);
        TextView tv_student = (TextView) rootView.findViewById(R.id.tv_sp_fee_payment_student);
        tv_student.setTextColor(appColor);
        TextView tv_name_due_paid = (TextView) rootView.findViewById(R.id.tv_fee_payment_name_due_or_paid);
        tv_name_due_paid.setTextColor(appColor);
        TextView tv_amount = (TextView) rootView.findViewById(R.id.tv_fee_payment_spinner_name);
        tv_amount.setTextColor(appColor);
        TextView tv_due_date = (TextView) rootView.findViewById(R.id.tv_btn_fee_payment_effective_date_month_year);
        tv_due_date.setTextColor(appColor);
        rootView.findViewById(R.id.ll_fee_payment_total_session).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.ll_fee_payment_total_monthly).setVisibility(View.VISIBLE);
        snackbar = (LinearLayout) rootView.findViewById(R.id.ll_fee_payment);
        sp_class = (Spinner) rootView.findViewById(R.id.sp_fee_payment_class);
        sp_student = (Spinner) rootView.findViewById(R.id.sp_fee_payment_student);
        sp_distance_list = (Spinner) rootView.findViewById(R.id.sp_fee_payment_account_list);
        tv_fee_payment_total_session = (TextView) rootView.findViewById(R.id.tv_fee_payment_total_session);

        tv_fee_payment_total_monthly = (TextView) rootView.findViewById(R.id.tv_fee_payment_total_monthly);

        sp_distance_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the placeholder and hides the amount field; position p loads the
                // stored amount of transportList entry p - 1, so position 2 shows the second
                // transport fee's amount.
                if (position > 0) {
                    til_distance_amount.setVisibility(View.VISIBLE);
                    et_distance_amount.setText(transportList.get(position - 1).getStudentFeeAmount());
                } else if (position == 0) {
                    til_distance_amount.setVisibility(View.GONE);
                }
                // Recomputed on every selection so the monthly total gains or drops the transport
                // amount.
                calculateAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        sp_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The ids are saved synchronously with commit so that setUpClassSpinner can
                // reselect the same section on the next load; the students are then filtered to
                // this section.
                sp.edit().putString("LAST_USED_SECTION_ID", sectionIdList.get(position)).putString("LAST_USED_CLASS_ID", classIdList.get(position)).commit();
                resetStudentListSectionWise(sectionIdList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_student.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Each selection reloads the fee structure of the student at the selected
                // position, replacing any unsaved edits on screen.
                getFeeSrtucture();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        btn_update = (Button) rootView.findViewById(R.id.btn_fee_payment_pay_fee);
        btn_update.setText(getString(R.string.update_student_fee));

        tv_fee_not_available = (TextView) rootView.findViewById(R.id.tv_fee_payment_no_dues);
        tv_fee_not_available.setText(getString(R.string.fees_not_available));
        et_distance_amount = (EditText) rootView.findViewById(R.id.et_fee_payment_distance_amount);
        til_distance_amount = (TextInputLayout) rootView.findViewById(R.id.til_fee_payment_distance_amount);
        // The distance amount is only read from this field, by calculateAmount and
        // updateStudentFee; it is not written back into transportList.
        et_distance_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                calculateAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_update.setBackgroundColor(appColor);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateStudentFee();
            }
        });


        btn_effective_date_month_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at the date held in cal, which is the last picked date or the current
                // date.
                DatePickerDialog pickDate = new DatePickerDialog(getActivity(), myDateListener, cal.get
                        (Calendar.YEAR), cal
                        .get(Calendar.MONTH), cal
                        .get(Calendar.DAY_OF_MONTH));
                // Not cancelable, so the dialog closes only through its own buttons.
                pickDate.setCancelable(false);
                pickDate.setTitle(getString(R.string.select_date));
                pickDate.show();
            }
        });
        return rootView;
    }


    /**
     * Keeps the picked date in cal, so the next picker opens there, and shows it on the button as
     * the text that updateFee sends as effectiveFrom.
     */
    public DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int year, int month, int dayOfMonth) {
                    cal.set(year, month, dayOfMonth);
                    Date date = cal.getTime();
                    date.setYear(cal.get(Calendar.YEAR));
                    date.setMonth(cal.get(Calendar.MONTH));
                    date.setDate(cal.get(Calendar.DAY_OF_MONTH));
                    // Button text is Config.monthYear's rendering of the date, then a space and
                    // the picked year.
                    btn_effective_date_month_year.setText(Config.monthYear.format(date) + " " + year);

                }
            };


    /**
     * Sends nothing while sections, students or fees are missing; showSnack then names the first
     * missing item and offers a screen to create it.
     */
    private void updateStudentFee() {
        if (classSectionNameList.size() <= 0 || studentAdmissionIdList.size() <= 0 || feesList.size() <= 0) {
            showSnack();
            return;
        }
        JSONArray fees = new JSONArray();
        for (Fees fee : feesList
                ) {
            // A blank amount (no digit yet: "", "." or "-") or an amount equal to zero is left out
            // of the request. For example, fees of "500", "0" and "" send only the 500 entry.
            if (!fee.getStudentFeeAmount().trim().matches("-?\\.?") && Double.parseDouble(fee.getStudentFeeAmount()) != 0) {
                // A LinkedHashMap keeps the keys in FeeId, StudentFeeAmount, Assign order in the
                // JSON object.
                Map<String, String> feeObj = new LinkedHashMap<>();
                feeObj.put("FeeId", fee.getFeeId());
                feeObj.put("StudentFeeAmount", fee.getStudentFeeAmount());
                feeObj.put("Assign", "Yes");
                fees.put(new JSONObject(feeObj));
            }
        }
        // The transport entry is added only when a distance is chosen and its amount is non-blank
        // and non-zero; position 1 with "300" sends the FeeId of transportList entry 0 with amount
        // 300.
        if (sp_distance_list.getSelectedItemPosition() > 0 && !et_distance_amount.getText().toString().matches("-?\\.?") && Double.parseDouble(et_distance_amount.getText().toString()) != 0) {
            Map<String, String> feeObj = new LinkedHashMap<>();
            feeObj.put("FeeId", transportList.get(sp_distance_list.getSelectedItemPosition() - 1).getFeeId());
            feeObj.put("StudentFeeAmount", et_distance_amount.getText().toString());
            feeObj.put("Assign", "Yes");
            fees.put(new JSONObject(feeObj));
        }
        // When every amount was blank or zero, the array is empty and the user sees "fees not
        // available" instead of a request.
        if (fees.length() > 0) {
            try {
                updateFee(fees);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Snackbar.make(snackbar, R.string.fees_not_available, Snackbar.LENGTH_LONG)
                    .setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
        }
    }

    /**
     * Posts one JSON body holding the selected student's admission id, the session, empty remarks,
     * the effective month text and the fee array; JSONException comes from building that body.
     */
    private void updateFee(JSONArray fees) throws JSONException {

        // The dialog is not cancelable and stays up until either the response or the error
        // listener cancels it.
        progressbar.show();
        JSONObject param = new JSONObject();
        param.put("admissionId",
                studentAdmissionIdList.get(sp_student.getSelectedItemPosition()));
        param.put("session", sp.getString("session", ""));
        param.put("remarks", "");
        param.put("effectiveFrom", btn_effective_date_month_year.getText().toString());
        param.put("fees", fees);

        // Built as host + application version path + "UpdateFees.php?databaseName=" + dbName;
        // getFeeSrtucture reads from the same script with a GET.
        String url = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "UpdateFees.php?databaseName=" + dbName;
        Log.e("studentUpdateFeeUrl", url);
        Log.e("param", param.toString());

        JsonObjectRequest updateFeeRequest = new JsonObjectRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        DbHandler.longInfo(jsonObj.toString());
                        Log.e("getStudentUpdateData", jsonObj.toString());
                        progressbar.cancel();

                        // Codes 200 and 201 count as success and show the server message on a
                        // green bar; 503 and 511 raise the session alert once; 502 shows the
                        // maintenance text; any other code shows the server message.
                        if (jsonObj.optInt("code") == 200 || jsonObj.optInt("code") == 201) {
                            Snackbar snack = Snackbar.make(snackbar, jsonObj.optString("message"), Snackbar.LENGTH_LONG).setAction("", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                            snack.getView().setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
                            snack.show();
                        } else if (jsonObj.optString("code").equalsIgnoreCase("503") || jsonObj.optString("code").equalsIgnoreCase("511")) {
                            // Besides the once-only flag, the alert is skipped while the activity
                            // is finishing.
                            if (!logoutAlert & !getActivity().isFinishing()) {
                                Config.responseVolleyHandlerAlert(getActivity(), "" + jsonObj.optInt("code"),
                                        jsonObj.optString("message"));
                                logoutAlert = true;
                            }

                        } else if (jsonObj.optString("code").equalsIgnoreCase("502")) {
                            Config.responseSnackBarHandler(getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min), snackbar);
                        } else {
                            Config.responseSnackBarHandler(jsonObj.optString("message"), snackbar);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("getStudentUpdateData", error.toString());
                progressbar.cancel();
                Config.responseVolleyErrorHandler(getActivity(), error, snackbar);

            }
        });
        // The POST passes 0 ms as the initial timeout in its retry policy, while the GET loads use
        // the default timeout.
        updateFeeRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged with the fragment tag through the queue controller, so onSaveInstanceState and
        // onDetach can cancel it.
        AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(updateFeeRequest, getTag());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything that needs no view is set up here; onCreate runs before onCreateView, so cal,
        // appColor and the dialog already exist when the views use them.
        sp = Prefs.with(getActivity()).getSharedPreferences();
        cal = Calendar.getInstance();
        appColor = Config.getAppColor(getActivity(), false);
        gson = new Gson();
        dbName = sp.getString("organization_name", "");
        progressbar = new ProgressDialog(getActivity());
        progressbar.setCancelable(false);
        progressbar.setMessage(getString(R.string.please_wait));
        // A light-themed builder with a single OK button that only closes the dialog; it cannot be
        // dismissed otherwise.
        alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setCancelable(false);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only users whose type is neither Parent nor Student reload, and only the lists
                // that are still empty, so loaded data is not fetched again.
                if (intent.getAction().equalsIgnoreCase("internetAvailable")) {
                    Log.e("internet", "available");
                    if (!sp.getString("user_type", "").equalsIgnoreCase("Parent") && !sp.getString("user_type", "").equalsIgnoreCase("Student")) {
                        if (classListData.size() == 0) {
                            getClassListFromServer();
                        }
                        if (registeredStudentList.size() == 0) {
                            getRegisteredStudentListFromServer();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading and the default effective date apply on a fresh start, and after a state restore
        // too: the restored fragment's lists are empty, and its pending requests were cancelled in
        // onSaveInstanceState.
        if (savedInstanceState == null || classListData.size() == 0) {
            if (classListData.size() == 0) {
                getClassListFromServer();
            }
            if (registeredStudentList.size() == 0) {

                getRegisteredStudentListFromServer();
            }
            // The default effective date is the current month name and four-digit year in English,
            // matching the text format the server receives as effectiveFrom.
            SimpleDateFormat monthDate = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
            String month_name = monthDate.format(cal.getTime());
            btn_effective_date_month_year.setText(month_name);
        }
    }

    /**
     * GETs ClassApi.php with action=join and the session; a 200 answer replaces classListData with
     * the parsed result, and the class spinner is rebuilt for every parsed answer.
     */
    private void getClassListFromServer() {
        progressbar.show();
        String url = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName",
                "Not Found") + "ClassApi.php?databaseName=" + dbName + "&action=" + "join" + "&session=" +
                sp.getString("session", "");
        Log.d("fetchClassList", url);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                DbHandler.longInfo(response);
                Log.e("getClassData", response);
                progressbar.cancel();

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.optInt("code") == 200) {
                        // Gson maps the whole response onto CreateClass, whose result is the list
                        // of classes, each carrying its own section list.
                        CreateClass entity = gson.fromJson(response, new TypeToken<CreateClass>() {
                        }.getType());
                        classListData = entity.getResult();
                    } else if (jsonObj.optString("code").equalsIgnoreCase("503") || jsonObj.optString("code").equalsIgnoreCase("511")) {
                        if (!logoutAlert & !getActivity().isFinishing()) {
                            Config.responseVolleyHandlerAlert(getActivity(), "" + jsonObj.optInt("code"), jsonObj.optString("message"));
                            logoutAlert = true;
                        }
                    } else if (jsonObj.optString("code").equalsIgnoreCase("502")) {
                        Config.responseSnackBarHandler(getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min), snackbar);
                    }
                    // Runs for every code, so a failed answer rebuilds the spinner from the
                    // earlier classListData; when that is empty, showSnack offers class creation.
                    setUpClassSpinner();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("getClassData", error.toString());
                progressbar.cancel();
                Config.responseVolleyErrorHandler(getActivity(), error, snackbar);
            }
        }) {

            // The request data travels in the URL; neither override adds anything to what the
            // request sends.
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

        // Default timeout, retry count and backoff multiplier for this GET.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onSaveInstanceState and onDetach cancel this request if it is still
        // pending.
        strReq.setTag(getTag());
        // Adding request to volley request queue
        AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(strReq);


    }

    private void setUpClassSpinner() {
        // The view fields are null when onCreateView returned no view, and a response can arrive
        // without one.
        if (sp_class == null) {
            return;
        }
        // Flattens classes and their sections into one entry per section labelled "ClassName
        // SectionName": class 5 with sections A and B plus class 6 with section A gives positions
        // 0 "5 A", 1 "5 B" and 2 "6 A".
        classSectionNameList = new ArrayList<>();
        sectionIdList = new ArrayList<>();
        classIdList = new ArrayList<>();
        // i counts entries across all classes, so it equals the spinner position; when the saved
        // section id matches "6 A" above, selectedPosition becomes 2, and if several ids match,
        // the last one wins.
        int i = 0, selectedPosition = 0;
        for (CreateClass createClass : classListData
                ) {
            for (CreateClass section : createClass.getSectionList()
                    ) {
                classIdList.add(createClass.getClassId());
                classSectionNameList.add(createClass.getClassName() + " " + section.getSectionName());
                sectionIdList.add(section.getSectionId());
                if (sp.getString("LAST_USED_SECTION_ID", "").equalsIgnoreCase(section.getSectionId())) {
                    selectedPosition = i;
                }
                i++;
            }
        }

        classAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, classSectionNameList);
        classAdapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        sp_class.setAdapter(classAdapter);
        // Selecting an entry reaches the class listener, which saves the ids and filters students;
        // an empty list shows the prompt to create classes instead.
        if (classSectionNameList.size() > 0) {
            sp_class.setSelection(selectedPosition);
        } else {
            showSnack();
        }

    }

    /**
     * Reports only the first missing item, in this order: classes, then students, then fees, then
     * transport. Each action button checks its own stored permission flag before leaving this
     * screen.
     */
    private void showSnack() {
        // The field this.snackbar is the anchor layout; this local holds the bar to show and stays
        // null when nothing is missing.
        Snackbar snackbar = null;

        if (classSectionNameList.size() == 0) {
            snackbar = Snackbar.make(this.snackbar, getString(R.string.classes_not_available), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.create_class), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!sp.getBoolean("CREATE_CLASS_SECTION_PERMISSION", false)) {
                                Toast.makeText(getActivity(), "Permission not available : CREATE CLASS SECTION !", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(getActivity(), ClassSectionActivity.class));
                            // The activity is finished after starting the target screen, so Back
                            // does not return to this one.
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.nothing);
                        }
                    });
        } else if (studentAdmissionIdList.size() == 0) {
            snackbar = Snackbar.make(this.snackbar, getString(R.string.students_not_available), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.create_student), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!sp.getBoolean("CREATE_STUDENT_PERMISSION", false)) {
                                Toast.makeText(getActivity(), "Permission not available : CREATE STUDENT !", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(getActivity(), StudentCreateActivity.class));
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.nothing);
                        }
                    });
        } else if (feesList.size() == 0) {
            snackbar = Snackbar.make(this.snackbar, getString(R.string.fees_not_available), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.class_fee), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!sp.getBoolean("CLASS_FEE_PERMISSION", false)) {
                                Toast.makeText(getActivity(), "Permission not available : CLASS FEE !", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(getActivity(), AnotherActivity.class).putExtra("id", "addClassFee"));
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.nothing);
                        }
                    });
        } else if (distanceList.size() <= 1) {
            snackbar = Snackbar.make(this.snackbar, getString(R.string.transport_fee) + " " + getString(R.string.not_available), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.class_fee), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!sp.getBoolean("TRANSPORT_FEE_PERMISSION", false)) {
                                Toast.makeText(getActivity(), "Permission not available : TRANSPORT FEE !", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(getActivity(), AnotherActivity.class).putExtra("id", "addTransportFee"));
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.nothing);
                        }
                    });
        }
        if (snackbar != null) {
            // 5 * 1000 = 5000 ms replaces the LENGTH_LONG duration set when the bar was made.
            snackbar.setDuration(5 * 1000);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.bottomTabSelector));
            snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_dark));
            snackbar.show();
        }
    }

    /**
     * GETs StudentRegistrationApi.php with action=studentParentGet and data set to a JSON object
     * holding the session; a 200 answer replaces registeredStudentList with every student of the
     * session.
     */
    public void getRegisteredStudentListFromServer() {

        progressbar.show();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Session", sp.getString("session", ""));
        // The data parameter is the JSON text {"Session": ...} appended to the URL.
        String url = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "StudentRegistrationApi.php?databaseName=" + dbName + "&action=studentParentGet&data=" + new JSONObject(data);
        Log.e("studentFetUrl", url);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                DbHandler.longInfo(response);
                Log.e("getStudentData", response);
                progressbar.cancel();

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.optInt("code") == 200) {
                        RegisteredStudent entity = gson.fromJson(response, new TypeToken<RegisteredStudent>() {
                        }.getType());
                        registeredStudentList = entity.getResult();
                        // An empty sectionIdList means the class list has not arrived yet; its
                        // spinner selection will filter the students when it does, so the filter
                        // runs whichever response comes second.
                        if (sectionIdList.size() > 0) {
                            if (!getActivity().isFinishing()) {
                                // Filters for the section now shown in the class spinner, whose
                                // position indexes sectionIdList.
                                resetStudentListSectionWise(sectionIdList.get(sp_class.getSelectedItemPosition()));
                            }
                        }
                    } else if (jsonObj.optString("code").equalsIgnoreCase("503") || jsonObj.optString("code").equalsIgnoreCase("511")) {
                        if (!logoutAlert & !getActivity().isFinishing()) {
                            Config.responseVolleyHandlerAlert(getActivity(), "" + jsonObj.optInt("code"), jsonObj.optString("message"));
                            logoutAlert = true;
                        }
                    } else if (jsonObj.optString("code").equalsIgnoreCase("502")) {
                        Config.responseSnackBarHandler(getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min), snackbar);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("getStudentData", error.toString());
                progressbar.cancel();
                Config.responseVolleyErrorHandler(getActivity(), error, snackbar);
            }
        }) {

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

        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        strReq.setTag(getTag());
        // Adding request to volley request queue
        AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(strReq);


    }

    /**
     * Keeps students whose section id matches, ignoring case, and labels each as "Name
     * (AdmissionNo)", so the two student lists stay parallel.
     */
    private void resetStudentListSectionWise(String sectionId) {
        studentAdmissionIdList = new ArrayList<>();
        studentAdmissionNameList = new ArrayList<>();
        for (RegisteredStudent student : registeredStudentList
                ) {
            if (student.getSectionId().equalsIgnoreCase(sectionId)) {

                studentAdmissionNameList.add(student.getStudentName() + " (" + student.getAdmissionNo() + ")");
                studentAdmissionIdList.add(student.getAdmissionId());
            }
        }
        // With no student in the section, showFeeList hides the fee views and showSnack reports
        // the missing students.
        if (studentAdmissionIdList.size() == 0) {
            showFeeList();
        }
        studentAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, studentAdmissionNameList);
        studentAdapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        // The adapter is set even when the list is empty, which clears the student spinner of the
        // previous section's names.
        sp_student.setAdapter(studentAdapter);

    }

    /**
     * Loads fees only when a section and a student exist; the admission id of the selected student
     * and the session go into a filter object sent as the data parameter of a GET to
     * UpdateFees.php.
     */
    public void getFeeSrtucture() {
        if (classSectionNameList.size() > 0 && studentAdmissionIdList.size() > 0) {
            progressbar.show();
            Map<String, String> filter = new LinkedHashMap<>();
            filter.put("admissionId", studentAdmissionIdList.get(sp_student.getSelectedItemPosition()));
            filter.put("session", sp.getString("session", ""));
            Map<String, JSONObject> data = new LinkedHashMap<>();
            data.put("filter", new JSONObject(filter));
            // The data parameter is the JSON {"filter": {"admissionId": ..., "session": ...}}
            // appended to the URL.
            String url = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found") + "UpdateFees.php?databaseName=" + dbName + "&data=" + new JSONObject(data);
            Log.e("studentFeeUrl", url);

            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    DbHandler.longInfo(response);
                    Log.e("getStudentData", response);
                    progressbar.cancel();
                    // Both lists are emptied before parsing, so any answer other than 200 leaves
                    // the screen showing no fees rather than the previous student's.
                    feesList = new ArrayList<>();
                    transportList = new ArrayList<>();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (jsonObj.optInt("code") == 200) {
                            Fees entity = gson.fromJson(response, new TypeToken<Fees>() {
                            }.getType());
                            // The parsed result carries the regular fees and the transport fees as
                            // two separate lists.
                            Fees fees = entity.getResult();
                            feesList = fees.getFees();
                            transportList = fees.getTransportfees();
                        } else if (jsonObj.optString("code").equalsIgnoreCase("503") || jsonObj.optString("code").equalsIgnoreCase("511")) {
                            if (!logoutAlert & !getActivity().isFinishing()) {
                                Config.responseVolleyHandlerAlert(getActivity(), "" + jsonObj.optInt("code"), jsonObj.optString("message"));
                                logoutAlert = true;
                            }
                        } else if (jsonObj.optString("code").equalsIgnoreCase("502")) {
                            Config.responseSnackBarHandler(getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min), snackbar);
                        } else {
                            Config.responseSnackBarHandler(jsonObj.optString("message"), snackbar);
                        }
                        // Rebuilds the rows from whatever the lists now hold, including the empty
                        // lists left by a failed answer.
                        showFeeList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("getStudentData", error.toString());
                    progressbar.cancel();
                    Config.responseVolleyErrorHandler(getActivity(), error, snackbar);
                }
            }) {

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

            strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to volley request queue
            AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(strReq, getTag());
        } else {
            // Reports the first missing item: sections before students.
            if (classSectionNameList.size() == 0) {
                Snackbar.make(snackbar, R.string.sections_not_available, Snackbar.LENGTH_LONG)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
            } else {
                Snackbar.make(snackbar, R.string.students_not_available, Snackbar.LENGTH_LONG)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
            }

        }
    }

    /**
     * Without a section or a student every fee view is hidden; otherwise the fee rows and the
     * distance spinner are rebuilt from feesList and transportList, and the totals are recomputed
     * at the end.
     */
    private void showFeeList() {
        if (ll_fee_list == null) {
            return;
        }

        if (classSectionNameList.size() <= 0 || studentAdmissionIdList.size() <= 0) {
            ll_fee_list.setVisibility(View.GONE);
            til_distance_amount.setVisibility(View.GONE);
            ll_account_selection.setVisibility(View.GONE);
            showSnack();
        } else {
            // Shown while the rows are built and dismissed once the distance spinner is ready.
            progressbar.show();
            ll_fee_list.setVisibility(View.VISIBLE);
            // Clears the previous student's rows so they do not stack under the new ones.
            ll_fee_list.removeAllViews();
            if (feesList.size() == 0) {
                showSnack();
            } else {
                // count starts at 1 and drops to 0 once any row is added.
                int count = 1;
                for (final Fees feeType : feesList
                        ) {

                    final EditText et_amount;
                    View view = getActivity().getLayoutInflater().inflate(R.layout.item_add_manage_fee, null);
                    // Below the fee name, in grey on a new line, the row shows the fee's actual
                    // amount, so the user sees it next to the editable student amount.
                    String amount = "<font color='#727272'>" + "<br>" + getString(R.string.actual_amount_is) + " :" + feeType.getActualAmount() + "</font>";
                    TextView tv_name = (TextView) view.findViewById(R.id.tv_item_fee_name);
                    tv_name.setTextColor(appColor);
                    tv_name.setText(Html.fromHtml(feeType.getFeeTypeName().toUpperCase() + amount));

                    et_amount = (EditText) view.findViewById(R.id.et_item_amount);
                    et_amount.setText(feeType.getStudentFeeAmount());
                    et_amount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // The trimmed text is stored in the Fees object, which both
                            // calculateAmount and updateStudentFee read.
                            feeType.setStudentFeeAmount(charSequence.toString().trim());
                            calculateAmount();
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                    view.setPadding(5, 0, 5, 0);
                    ll_fee_list.addView(view);
                    count = 0;


                }
                if (count != 0) {
                    tv_fee_not_available.setVisibility(View.VISIBLE);
                    Snackbar.make(snackbar, getString(R.string.fees_not_available) + " " + getString(R.string.to_pay) + " !", Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).show();
                } else {
                    tv_fee_not_available.setVisibility(View.GONE);
                }
            }
            // Cleared first, so a student without an assigned transport fee shows a blank amount.
            et_distance_amount.setText("");
            distanceList = new ArrayList<>();
            distanceList.add(getString(R.string.select));
            // The last transport fee marked Assign "Yes" becomes the selection, at its index + 1:
            // for Assign values [No, Yes, No] the selection is 2.
            int i1 = 0, selection = 0;
            for (Fees fees : transportList
                    ) {

                distanceList.add(fees.getDistanceKM() + "\n" + getString(R.string.actual_amount_is) + " : " + fees.getActualAmount());
                if (fees.getAssign().equalsIgnoreCase("Yes")) {
                    selection = i1 + 1;
                }
                i1++;
            }
            if (transportList.size() > 0) {
                til_distance_amount.setVisibility(View.VISIBLE);
                ll_account_selection.setVisibility(View.VISIBLE);

                distanceAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, distanceList);
                distanceAdapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
                sp_distance_list.setAdapter(distanceAdapter);

                // The amount is filled right after selecting, in addition to what the distance
                // listener writes when the selection arrives.
                sp_distance_list.setSelection(selection);
                if (selection > 0) {
                    et_distance_amount.setText(transportList.get(selection - 1).getStudentFeeAmount());
                }
            } else {
                // With no transport fees, the distance views are hidden and showSnack reports the
                // first missing item.
                ll_account_selection.setVisibility(View.GONE);
                til_distance_amount.setVisibility(View.GONE);
                showSnack();
            }

            progressbar.dismiss();
        }
        // Runs in both branches; with empty lists both totals come out as 0.0.
        calculateAmount();
    }

    /**
     * Adds each fee to the session or the monthly total by its frequency, ignoring case; fees with
     * any other frequency count toward neither total.
     */
    private void calculateAmount() {
        double amount = 0, amountMY = 0, amountSE = 0;

        for (Fees feesType : feesList
                ) {
            // Text with no digit yet ("", "." or "-") adds nothing.
            if (feesType.getStudentFeeAmount() != null && !feesType.getStudentFeeAmount().matches("-?\\.?")) {
                Log.e("Frequency", feesType.getFrequency() + "   " + feesType.getStudentFeeAmount());

                if (feesType.getFrequency().equalsIgnoreCase("Session")) {
                    // Each fee is added with its fraction, as the transport amount below is.
                    amountSE += Double.parseDouble(feesType.getStudentFeeAmount());
                } else if (feesType.getFrequency().equalsIgnoreCase("Monthly")) {
                    // Example: Session fees of 1000 and 250.5 and a monthly fee of 300, with a
                    // distance chosen and "200" typed, give a session total of 1250.5 and a
                    // monthly total of 500.0.
                    amountMY += Double.parseDouble(feesType.getStudentFeeAmount());
                }
            }
        }

        // the transport fee counts as monthly once a distance is chosen
        amountMY += (sp_distance_list.getSelectedItemPosition() > 0) ? Double.parseDouble(et_distance_amount.getText().toString().trim().matches("-?\\.?") ? "0" : et_distance_amount.getText().toString().trim()) : amount;
        // The totals are shown as Java double text, so 500 appears as "500.0".
        tv_fee_payment_total_monthly.setText(amountMY + "");
        tv_fee_payment_total_session.setText(amountSE + "");

    }

    /**
     * Dismisses the dialog and cancels this fragment's pending requests before state is saved, so
     * no response touches a saved fragment; onActivityCreated reloads the lists afterwards.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        if (progressbar.isShowing()) {
            progressbar.dismiss();
        }
        AppRequestQueueController.getInstance(getActivity()).cancelRequestByTag(getTag());
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onResume() {
        // Registered only while resumed; onPause unregisters the same receiver, keeping the two
        // calls paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("internetAvailable"));
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Cancels requests still pending under this fragment's tag once the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AppRequestQueueController.getInstance(getActivity()).cancelRequestByTag(getTag());
    }

}
