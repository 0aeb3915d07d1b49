/*
 * Edits either one class's fees (fee type, frequency, amount) or the session's transport fee per
 * distance. In transport mode the fee rows are loaded from FeeSetup.php right away. In class mode
 * the class list is fetched first; filling the class spinner makes it report a selection, and each
 * selection loads that class's fees. Every answer rebuilds the rows with one blank row at the end.
 * save() checks the rows and posts them, and the answer rebuilds the rows again. All requests
 * carry the fragment's tag and are cancelled in onDetach.
 */
package in.selvenex.school.managefee.setup;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.payment.Fees;
import in.selvenex.school.models.CreateClass;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fee setup of AnotherActivity: a class's fee types with their frequency and amount ("addClassFee"),
 * or the session's transport fee per distance ("addTransportFee"). Rows are edited in place, a blank
 * last row adds a new one, and Save stores them all through FeeSetup.php.
 */
public class FeeSetupFragment extends Fragment {

    /**
     * Index 0, "Monthly", is the frequency of new rows and of rows whose frequency is not in this
     * list.
     */
    private static final String[] FREQUENCIES = {"Monthly", "Session"};

    /**
     * transport is fixed for the fragment's life from its arguments. logoutAlert limits the
     * session alert to one.
     */
    private boolean transport, logoutAlert;
    private SharedPreferences sp;
    private ProgressDialog progressbar;
    private final Gson gson = new Gson();
    private LinearLayout snackbar, ll_list;
    private Spinner sp_class;
    /**
     * Starts empty, so requests sent before the class answer carry no ClassId. The class answer
     * replaces the list, and it then stays index-aligned with the spinner items.
     */
    private ArrayList<CreateClass> classList = new ArrayList<>();

    public static FeeSetupFragment newInstance(boolean transport) {
        FeeSetupFragment fragment = new FeeSetupFragment();
        Bundle args = new Bundle();
        args.putBoolean("transport", transport);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are set only by newInstance, so this fragment is expected to be created
        // through it.
        transport = getArguments().getBoolean("transport");
        sp = Prefs.with(getActivity()).getSharedPreferences();
        progressbar = new ProgressDialog(getActivity());
        progressbar.setCancelable(false);
        progressbar.setMessage(getString(R.string.please_wait));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fee_setup, container, false);
        snackbar = view.findViewById(R.id.ll_fee_setup);
        ll_list = view.findViewById(R.id.ll_fee_setup_list);
        sp_class = view.findViewById(R.id.sp_fee_setup_class);
        // The class picker applies only to class fees.
        view.findViewById(R.id.ll_fee_setup_class).setVisibility(transport ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_fee_setup_save).setBackgroundColor(Config.getAppColor(getActivity(), false));
        view.findViewById(R.id.btn_fee_setup_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Setting the spinner's adapter in the class answer makes it report its first item, which
        // starts the first fee load; each later pick reloads the rows.
        sp_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // A null path targets FeeSetup.php, and send adds the ClassId of the current
                // selection.
                send(Request.Method.GET, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views the answer fills already exist.
        if (transport) {
            send(Request.Method.GET, null);
        } else {
            // A non-null path marks this as the class-list request, and the response handler
            // branches on that.
            send(Request.Method.GET, "ClassApi.php?databaseName=" + sp.getString("organization_name", "")
                    + "&action=join&session=" + sp.getString("session", ""));
        }
    }

    private String classId() {
        // The spinner position indexes classList, which holds one entry per spinner item. An empty
        // list would throw, so callers check isEmpty first.
        return classList.get(sp_class.getSelectedItemPosition()).getClassId();
    }

    /** One row: name (fee type or distance), frequency (class fees only), amount; the tag is the FeeId. */
    private void addRow(String feeId, String name, String frequency, String amount) {
        View row = getActivity().getLayoutInflater().inflate(R.layout.item_fee_setup, ll_list, false);
        // The tag carries the server's FeeId, or null for a new row. save() sends a null tag as an
        // empty FeeId.
        row.setTag(feeId);
        EditText et_name = row.findViewById(R.id.et_item_fee_setup_name);
        et_name.setHint(transport ? R.string.distance : R.string.fee_label_fee_type);
        et_name.setText(name);
        Spinner sp_frequency = row.findViewById(R.id.sp_item_fee_setup_frequency);
        sp_frequency.setVisibility(transport ? View.GONE : View.VISIBLE);
        sp_frequency.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, FREQUENCIES));
        // indexOf gives -1 for a null or unknown frequency, which max lifts to 0: "Session"
        // selects 1, null selects "Monthly".
        sp_frequency.setSelection(Math.max(0, Arrays.asList(FREQUENCIES).indexOf(frequency)));
        ((EditText) row.findViewById(R.id.et_item_fee_setup_amount)).setText(amount);
        ll_list.addView(row);
    }

    private void showRows(Fees result) {
        // Clears the old rows, so each answer replaces them instead of adding to them.
        ll_list.removeAllViews();
        for (Fees fee : transport ? result.getTransportfees() : result.getFees()) {
            // Transport rows show DistanceKM in the name field. Both kinds show ActualAmount as
            // the amount.
            addRow(fee.getFeeId(), transport ? fee.getDistanceKM() : fee.getFeeTypeName(), fee.getFrequency(),
                    fee.getActualAmount());
        }
        // The trailing blank row is where a new fee is typed. With no tag, it is saved as a new
        // fee.
        addRow(null, "", FREQUENCIES[0], "");
    }

    /** Sends every filled row; a row with only one of name and amount is refused. */
    private void save() {
        // Class fees need a selected class for the ClassId, so saving stops until classes are
        // loaded.
        if (!transport && classList.isEmpty()) {
            Config.responseSnackBarHandler(getString(R.string.classes_not_available), snackbar);
            return;
        }
        JSONArray rows = new JSONArray();
        try {
            for (int i = 0; i < ll_list.getChildCount(); i++) {
                View row = ll_list.getChildAt(i);
                EditText et_name = row.findViewById(R.id.et_item_fee_setup_name);
                EditText et_amount = row.findViewById(R.id.et_item_fee_setup_amount);
                String name = et_name.getText().toString().trim(), amount = et_amount.getText().toString().trim();
                // Fully blank rows, such as the trailing one, are skipped rather than refused.
                if (name.isEmpty() && amount.isEmpty()) {
                    continue;
                }
                if (name.isEmpty() || amount.isEmpty()) {
                    (name.isEmpty() ? et_name : et_amount).setError(getString(R.string.field_required));
                    // The first half-filled row gets an error mark, and the whole save stops
                    // before anything is sent.
                    return;
                }
                // Example: a new class row "Tuition", "Monthly", "1200" becomes
                // {"FeeId":"","FeeTypeName":"Tuition","Amount":"1200","Frequency":"Monthly"}.
                JSONObject fee = new JSONObject().put("FeeId", row.getTag() == null ? "" : row.getTag())
                        .put(transport ? "DistanceKM" : "FeeTypeName", name).put("Amount", amount);
                if (!transport) {
                    fee.put("Frequency", ((Spinner) row.findViewById(R.id.sp_item_fee_setup_frequency)).getSelectedItem());
                }
                rows.put(fee);
            }
            // Every row was blank, so there is nothing to post.
            if (rows.length() == 0) {
                Config.responseSnackBarHandler(getString(R.string.fees_not_available), snackbar);
                return;
            }
            // The body is {"fees":[...]} or {"transportfees":[...]}; send adds session and ClassId
            // to it.
            send(Request.Method.POST, null, new JSONObject().put(transport ? "transportfees" : "fees", rows));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for the GETs, which start from an empty body that send fills with session and ClassId.
     */
    private void send(int method, String path) {
        try {
            send(method, path, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** GET or POST to FeeSetup.php (or to the given path); 511/503 end the session as elsewhere. */
    private void send(int method, final String path, JSONObject body) throws JSONException {
        // Adds the stored session, or "" if none is stored, to every body, whether it is posted or
        // used as a GET filter.
        body.put("session", sp.getString("session", ""));
        // ClassId is added only for class fees and only once classes exist, taken from the current
        // spinner selection.
        if (!transport && !classList.isEmpty()) {
            body.put("ClassId", classId());
        }
        // With a path, the URL is host + version + path. Otherwise it targets FeeSetup.php, and a
        // GET carries the body in the query, e.g.
        // FeeSetup.php?databaseName=<org>&data={"filter":{"session":<session>,"ClassId":<class>}}.
        String url = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found")
                + (path != null ? path : "FeeSetup.php?databaseName=" + sp.getString("organization_name", "")
                + (method == Request.Method.GET ? "&data=" + new JSONObject().put("filter", body) : ""));
        Log.e("feeSetupUrl", url);
        progressbar.show();
        // A GET sends no body, because its filter is already in the URL.
        JsonObjectRequest request = new JsonObjectRequest(method, url, method == Request.Method.GET ? null : body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        DbHandler.longInfo(jsonObj.toString());
                        progressbar.cancel();
                        int code = jsonObj.optInt("code");
                        // A non-null path means this is the class-list answer.
                        if ((code == 200 || code == 201) && path != null) {
                            // Replaces classList. Setting the new adapter then triggers the
                            // spinner selection, which loads that class's fees.
                            classList = gson.fromJson(jsonObj.toString(), CreateClass.class).getResult();
                            ArrayList<String> names = new ArrayList<>();
                            for (CreateClass createClass : classList) {
                                names.add(createClass.getClassName());
                            }
                            sp_class.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
                            if (classList.isEmpty()) {
                                Config.responseSnackBarHandler(getString(R.string.classes_not_available), snackbar);
                            }
                        } else if (code == 200 || code == 201) {
                            // Answers to both the fee GET and the save POST are read as Fees and
                            // rebuild the rows. Only 201 shows the server's message, in green.
                            showRows(gson.fromJson(jsonObj.toString(), Fees.class).getResult());
                            if (code == 201) {
                                Config.responseSnackBarHandler(jsonObj.optString("message"), snackbar,
                                        getResources().getColor(android.R.color.holo_green_dark));
                            }
                        } else if (code == 503 || code == 511) {
                            // Shows the session alert once, and not while the host activity is
                            // finishing.
                            if (!logoutAlert & !getActivity().isFinishing()) {
                                Config.responseVolleyHandlerAlert(getActivity(), "" + code, jsonObj.optString("message"));
                                logoutAlert = true;
                            }
                        } else if (code == 502) {
                            Config.responseSnackBarHandler(getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min), snackbar);
                        } else {
                            Config.responseSnackBarHandler(jsonObj.optString("message"), snackbar);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressbar.cancel();
                Config.responseVolleyErrorHandler(getActivity(), error, snackbar);
            }
        });
        // Zero retries, so each load or save is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The fragment tag is the id AnotherActivity added it under, so onDetach can cancel every
        // request this fragment made.
        AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(request, getTag());
    }

    @Override
    public void onDetach() {
        // Cancelled Volley requests deliver no callbacks, so no answer reaches this fragment after
        // it leaves its activity. This runs before super.onDetach.
        AppRequestQueueController.getInstance(getActivity()).cancelRequestByTag(getTag());
        super.onDetach();
    }
}
