/*
 * Shows the school's finance accounts from the local database and lets the user create or edit one
 * through a server call. The list comes from a LiveData query observed in onResume, which copies
 * the rows into schoolAccounts and refreshes AccountAdapter. The floating button opens the create
 * dialog and tapping a row opens the update dialog. Both dialogs check their fields, then
 * createAccount or updateAccount send a JSON body with Volley; on code 200 the returned accounts
 * array is written to the database on a worker thread, and the observer then shows it. The
 * ACCOUNTEXISTS flag, written from the observed rows and from saved responses, decides whether
 * up-navigation is enabled and whether the next menu item is hidden.
 */
package in.selvenex.school.schoolnew.finance.setup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.MasterEntryEntity;
import in.selvenex.school.schoolnew.DB.SchoolAccountsEntity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.common.MapModelToEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    /**
     * List of accounts; its adapter is attached once in onCreate and never replaced, so list
     * changes go through adapter.notifyDataSetChanged rather than through a new adapter.
     */
    private RecyclerView mRecyclerView;
    /**
     * One progress dialog is shared by createAccount and updateAccount; each shows it before
     * queueing its request and cancels it in both the response and the error listener.
     */
    private ProgressDialog progressBar;
    private FloatingActionButton fb_account_add;
    /**
     * App colour from Config.getAppColor, set in setColorApp and reused by AccountAdapter to tint
     * the name and type text of every row it binds.
     */
    private int colorIs;
    MainDatabase mDb;

    /**
     * Display names of the account types, filled in the same order as masterEntriesAccountType, so
     * a spinner position indexes both lists; the dialogs rely on that to turn the chosen name into
     * its MasterEntryId.
     */
    private ArrayList<String> accountTypeList = new ArrayList<>();
    private ArrayList<MasterEntryEntity> masterEntriesAccountType = new ArrayList<>();
    /**
     * Rows shown by AccountAdapter. The LiveData observer replaces its contents, and its entries
     * are the same objects handed to showDialogForAccountUpdate, so edits made there change what
     * the list holds.
     */
    private ArrayList<SchoolAccountsEntity> schoolAccounts = new ArrayList<>();

    private AccountAdapter adapter;

    /**
     * Must run after fb_account_add has been found, or the tint call fails on a null view;
     * requireNonNull throws if the activity theme provides no action bar.
     */
    private void setColorApp() {
        colorIs = Config.getAppColor(this, true);
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(colorIs));
        fb_account_add.setBackgroundTintList(ColorStateList.valueOf(colorIs));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_account);

        // The database handle is needed before the account-type query below and before onResume
        // attaches the observer.
        mDb = MainDatabase.getDatabase(this);
        // Up-navigation is enabled only when the ACCOUNTEXISTS flag already reads EXISTS when the
        // screen is created; the flag written later by the observer does not change the action bar
        // for this instance.
        if (Gc.getSharedPreference("ACCOUNTEXISTS", this).equalsIgnoreCase("EXISTS")) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        // Account types are read once per creation on this thread, so the spinner options stay
        // fixed while the screen is open.
        masterEntriesAccountType = (ArrayList<MasterEntryEntity>) mDb.masterEntryModel().getMasterEntryValuesForKey("AccountType");

        fb_account_add = findViewById(R.id.fb_account_add);

        // Copies only the display value of each type, keeping index i of accountTypeList paired
        // with index i of masterEntriesAccountType.
        for (int i = 0; i < masterEntriesAccountType.size(); i++) {
            accountTypeList.add(masterEntriesAccountType.get(i).MasterEntryValue);
        }

        fb_account_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Floating button clicked", "in accounts");
                // Each tap builds a fresh dialog with new views, so nothing typed in an earlier
                // cancelled dialog carries over.
                showDialogForAccountCreate();
            }
        });



        progressBar = new ProgressDialog(AccountActivity.this);
        // Not cancelable, so the user cannot dismiss it and start a second request while one is
        // still running; only the listeners close it.
        progressBar.setCancelable(false);


        mRecyclerView = findViewById(R.id.rv_account_list);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.backgroundColor));

        // Draws a divider between rows in the vertical list.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Fixed size is allowed because row changes do not resize the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter reads the outer schoolAccounts list directly, so it starts empty and fills
        // once the observer delivers rows.
        adapter = new AccountAdapter();
        mRecyclerView.setAdapter(adapter);

        // set Color throughout the app
        setColorApp();

        // for google AdMob Ads
        if (!Arrays.asList(Gc.STRING_ARRAY).contains(Gc.getSharedPreference(Gc.ERPPLANTYPE, getApplicationContext()).toLowerCase())) {
            // The ad view is loaded only when the lowercased plan type is absent from
            // Gc.STRING_ARRAY and the advertisement status, compared without case, equals yes.
            if (Gc.getSharedPreference("ERPADDVERTISEMENTSTATUS", AccountActivity.this).toLowerCase().equalsIgnoreCase("yes")) {
                Config.adsInitialize("YOUR_AD_UNIT_ID", this, findViewById(R.id.adMobView));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is attached in onResume. The DAO gives a new LiveData on each call, so the
        // removeObservers in onPause finds none; each resume adds one more observer.
        mDb.schoolAccountsModel().getSchoolAccounts().observe(this, new Observer<List<SchoolAccountsEntity>>() {
            @Override
            public void onChanged(List<SchoolAccountsEntity> schoolAccountsList) {
                // Cleared first so each emission replaces the list rather than appending to it;
                // notifyDataSetChanged at the end then rebinds every row from the new contents.
                schoolAccounts.clear();
                // An empty result writes NotFound, so the flag follows the database contents; with
                // one or more rows it writes EXISTS.
                if (schoolAccountsList.size() > 0) {
                    HashMap<String, String> saveMap = new HashMap<String, String>();
                    saveMap.put("ACCOUNTEXISTS", "EXISTS");
                    Gc.setSharedPreference(saveMap, AccountActivity.this);
                } else {
                    HashMap<String, String> saveMap = new HashMap<String, String>();
                    saveMap.put("ACCOUNTEXISTS", "NotFound");
                    Gc.setSharedPreference(saveMap, AccountActivity.this);
                }

                for (int i = 0; i < schoolAccountsList.size(); i++) {
                    schoolAccounts.add(schoolAccountsList.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDb.schoolAccountsModel().getSchoolAccounts().removeObservers(AccountActivity.this);
    }

    /**
     * Builds the create dialog from fragment_fee_account; once the fields pass the checks it calls
     * createAccount with the typed values and the MasterEntryId of the chosen type.
     */
    void showDialogForAccountCreate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_edit);
        builder.setTitle(R.string.account);
        LayoutInflater layoutInflater = LayoutInflater.from(AccountActivity.this);
        // Inflated with a null root because the dialog, not a parent view group, takes ownership
        // of this layout through setView.
        final View view = layoutInflater.inflate(R.layout.fragment_fee_account, null);

        final EditText et_account_name = view.findViewById(R.id.et_fee_account_account_name);
        final EditText et_opening_balance = view.findViewById(R.id.et_fee_account_opening_balance);
        final Spinner sp_account_type = view.findViewById(R.id.sp_fee_account_account_type);

        // Starts at the current date and keeps the last picked date, so reopening the picker
        // starts where the user left it.
        final Calendar myCalendar = Calendar.getInstance();
        final Button btn_account_start_date = view.findViewById(R.id.btn_fee_account_account_start_date);

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear from the picker is zero-based like Calendar.MONTH, so it is stored
                // without adjustment.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // dd-MM-yyyy pads day and month to two digits; Locale.US keeps the digits ASCII
                // whatever the device language.
                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                // The button text is both what the user sees and the value that is later checked
                // for emptiness and sent as AccountDate.
                btn_account_start_date.setText(sdf.format(myCalendar.getTime()));
            }
        };

        btn_account_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently held by myCalendar.
                new DatePickerDialog(AccountActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Spinner entries are the type names; the selected position later indexes
        // masterEntriesAccountType to get the id that is sent.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                AccountActivity.this,
                android.R.layout.simple_list_item_1,
                accountTypeList);
        adapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        sp_account_type.setAdapter(adapter);

        builder.setView(view);
        // This listener is never reached for the positive button, because the listener set on the
        // button after show replaces it; it is registered so the dialog creates the button at all.
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Positive button called", "");
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton only returns a button after show has run. A listener set directly on it
        // replaces the dialog's own handler, so the dialog stays open when a field fails the
        // check.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOkPressed = true;

                // The else-if chain checks name, opening balance, then date, and marks only the
                // first empty field, so one error shows per tap.
                if (et_account_name.getText().toString().trim().isEmpty()) {
                    et_account_name.setError(getString(R.string.error_field_required), getResources().getDrawable(R.drawable.ic_alert));
                    isOkPressed = false;
                } else if (et_opening_balance.getText().toString().trim().isEmpty()) {
                    et_opening_balance.setError(getString(R.string.error_field_required), getResources().getDrawable(R.drawable.ic_alert));
                    isOkPressed = false;
                } else if (btn_account_start_date.getText().toString().trim().isEmpty()) {
                    // setError on a Button sets the same error icon and message used on the text
                    // fields, because Button is a TextView.
                    btn_account_start_date.setError(getString(R.string.error_field_required), getResources().getDrawable(R.drawable.ic_alert));
                    isOkPressed = false;
                } else {
                    Log.i("Account name", et_account_name.getText().toString());
                    Log.i("Balance", et_opening_balance.getText().toString());
                    Log.i("Type", sp_account_type.getSelectedItem().toString());
                    Log.i("Date", btn_account_start_date.getText().toString());

                    // Values are trimmed before sending; the type is sent as its MasterEntryId,
                    // taken from the same position as the selected spinner name.
                    createAccount(
                            et_account_name.getText().toString().trim(),
                            et_opening_balance.getText().toString().trim(),
                            masterEntriesAccountType.get(sp_account_type.getSelectedItemPosition()).MasterEntryId,
                            btn_account_start_date.getText().toString().trim()
                    );
                }
                /*
                 * When this method view.setOnclicklistener will overriden as we are creating new onclick event. But as the onclick event will not have
                 * dismiss function we must dismiss the dialog explicitly.
                 * Using the button switch here will act as listener.
                 */
                if (isOkPressed) {
                    dialog.dismiss();
                }
            }
        });


    }
    /* creates new account */
    void createAccount(String accountName, String openingBalance, String accountType, String
            accountDate) {

        // Shown before the request is queued and cancelled in whichever listener Volley calls.
        progressBar.show();

        // Every value is put as a string, so the opening balance goes to the server exactly as
        // typed, with no numeric parsing here.
        JSONObject param = new JSONObject();
        try {
            param.put("AccountType", accountType);
            param.put("AccountName", accountName);
            param.put("OpeningBalance", openingBalance);
            param.put("AccountDate", accountDate);
            // New accounts are always sent with the status Active; the dialog has no field for it.
            param.put("AccountStatus", "Active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint path is appended directly to the HostName value, so that value has to end
        // with the path separator.
        String url = Gc.getSharedPreference("HostName", this) + "V5/finance/accounts";

        // The JSONObject passed here is empty; what is actually sent is param, because the getBody
        // override below replaces the body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.cancel();
                        Log.i("Account ", response.toString());
                        // optString turns a numeric code into its text, so 200 and "200" both
                        // match; a missing code gives an empty string and falls to the default
                        // branch.
                        switch (response.optString("code")) {
                            case "200":
                                try {
                                    // The server's reply carries the full accounts array under
                                    // result, which is handed to the local database so the
                                    // observer refreshes the list.
                                    JSONArray accountArray = response.getJSONObject("result").getJSONArray("accounts");
                                    saveSchoolAccountsToDataBase(accountArray);
                                    Config.responseSnackBarHandler(getString(R.string.success), findViewById(R.id.ll_account_activity),
                                            getResources().getColor(R.color.fragment_first_green));
                                } catch (JSONException e) {
                                    // If result or accounts is missing, nothing is saved and no
                                    // success snackbar appears; the progress dialog has already
                                    // been cancelled above.
                                    e.printStackTrace();
                                }


                                break;
                            case "401":
                                // Code 401 raises the NOTAUTHORIZED flag and returns to
                                // AdminNavigationDrawerNew; CLEAR_TOP with SINGLE_TOP reuses an
                                // existing instance of it and removes the screens above it.
                                HashMap<String, String> saveSessionMap = new HashMap<String, String>();
                                saveSessionMap.put("NOTAUTHORIZED", "TRUE");
                                Gc.setSharedPreference(saveSessionMap, AccountActivity.this);
                                Intent intent2 = new Intent(AccountActivity.this, AdminNavigationDrawerNew.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent2);
                                finish();
                                break;
                            case "500":
                                // Code 500 raises ISORGANIZATIONDELETED and takes the same route
                                // back to AdminNavigationDrawerNew, then finishes this screen.
                                HashMap<String, String> saveMap = new HashMap<String, String>();
                                saveMap.put("ISORGANIZATIONDELETED", "TRUE");
                                Gc.setSharedPreference(saveMap, AccountActivity.this);
                                Intent intent = new Intent(AccountActivity.this, AdminNavigationDrawerNew.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                // Any other code shows the server's message text on a blue
                                // snackbar and leaves the list as it is.
                                Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.ll_account_activity), getResources().getColor(R.color.fragment_first_blue));
                                break;
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are passed to Config.responseVolleyErrorHandler, which
                // shows them against the ll_account_activity layout.
                progressBar.cancel();
                Config.responseVolleyErrorHandler(AccountActivity.this, error, findViewById(R.id.ll_account_activity));
            }
        }) {

            /* (non-Javadoc)
             * @see com.android.volley.Request#getHeaders()
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries these headers; the session values are read when Volley
                // builds the request, so a token stored after queueing is still used.
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("APPKEY", "YOUR_APP_KEY");
                headers.put("ORGKEY", Gc.getSharedPreference("organizationKey", getApplicationContext()));
                headers.put("DBNAME", Gc.getSharedPreference("organization_name", getApplicationContext()));
                headers.put("Content-Type", "application/json");
                headers.put("DEVICE", "ANDROID");
                headers.put("DEVICEID", Gc.id(getApplicationContext()));
                headers.put("USERID", Gc.getSharedPreference("USERID", getApplicationContext()));
                headers.put("USERTYPE", Gc.getSharedPreference("UserTypeId", getApplicationContext()));
                headers.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken", getApplicationContext()));
                headers.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, getApplicationContext()));
                return headers;
            }


            @Override
            public byte[] getBody() {
                try {
                    // Serialises param as UTF-8 JSON; this is the body the server receives, in
                    // place of the empty object given to the constructor.
                    return param == null ? null : param.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", param.toString(), "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Declares the JSON body type that Volley sends with the request.
                return "application/json; charset=utf-8";
            }

        };

        // Starts with a 3000 ms timeout and allows 2 retries with multiplier 2.0; Volley grows the
        // timeout by itself times the multiplier, so the attempts wait 3000, 9000 and 27000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0F));

        // Adding request to request queue
        AppRequestQueueController.getInstance(getApplicationContext()).
                addToRequestQueue(jsonObjectRequest);

    }

    /* shows the dialog to update the selected account */
    void showDialogForAccountUpdate(SchoolAccountsEntity schoolAccountsEntity) {
        // Same layout and checks as the create dialog, but prefilled from the chosen entity; on
        // success it writes the new values into that entity and calls updateAccount.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_edit);
        builder.setTitle(R.string.account);
        LayoutInflater layoutInflater = LayoutInflater.from(AccountActivity.this);
        final View view = layoutInflater.inflate(R.layout.fragment_fee_account, null);

        final EditText et_account_name = view.findViewById(R.id.et_fee_account_account_name);
        // Fields are prefilled from the entity so the user edits the stored values rather than
        // starting empty.
        et_account_name.setText(schoolAccountsEntity.AccountName);

        final EditText et_opening_balance = view.findViewById(R.id.et_fee_account_opening_balance);
        et_opening_balance.setText(schoolAccountsEntity.OpeningBalance);


        // The calendar starts at today, not at the stored AccountDate; the stored date is only
        // shown as the button text until a new one is picked.
        final Calendar myCalendar = Calendar.getInstance();
        final Button btn_account_start_date = view.findViewById(R.id.btn_fee_account_account_start_date);
        btn_account_start_date.setText(schoolAccountsEntity.AccountDate);

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                btn_account_start_date.setText(sdf.format(myCalendar.getTime()));
            }
        };

        btn_account_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AccountActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        final Spinner sp_account_type = view.findViewById(R.id.sp_fee_account_account_type);

        // Finds the spinner position whose type name matches the entity's accountTypeName,
        // ignoring case; if several match, the last one wins, and with no match position 0 is
        // kept.
        int positonAccountType = 0;
        for (int i = 0; i < masterEntriesAccountType.size(); i++) {
            if (masterEntriesAccountType.get(i).MasterEntryValue.equalsIgnoreCase(schoolAccountsEntity.accountTypeName)) {
                positonAccountType = i;
            }
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                AccountActivity.this,
                android.R.layout.simple_list_item_1,
                accountTypeList);
        adapter.setDropDownViewResource(R.layout.myspinner_dropdown_item);
        sp_account_type.setAdapter(adapter);
        // Selection is set after the adapter, since setSelection needs the entries to exist.
        sp_account_type.setSelection(positonAccountType);

        builder.setView(view);
        // As in the create dialog, the real positive handler is the button listener attached after
        // show.
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Positive button called", "");
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();



        // Replaces the button's default handler so a failed check keeps the dialog open for
        // correction.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOkPressed = true;

                // Fields are checked in the same order as in the create dialog, and only the first
                // empty one is flagged.
                if (et_account_name.getText().toString().trim().isEmpty()) {
                    et_account_name.setError(getString(R.string.error_field_required), getResources().getDrawable(R.drawable.ic_alert));
                    isOkPressed = false;
                } else if (et_opening_balance.getText().toString().trim().isEmpty()) {
                    et_opening_balance.setError(getString(R.string.error_field_required), getResources().getDrawable(R.drawable.ic_alert));
                    isOkPressed = false;
                } else if (btn_account_start_date.getText().toString().trim().isEmpty()) {
                    btn_account_start_date.setError(getString(R.string.error_field_required), getResources().getDrawable(R.drawable.ic_alert));
                    isOkPressed = false;
                } else {
                    Log.i("Account name", et_account_name.getText().toString());
                    Log.i("Balance", et_opening_balance.getText().toString());
                    Log.i("Type", sp_account_type.getSelectedItem().toString());
                    Log.i("Date", btn_account_start_date.getText().toString());

                    // The entity is changed in place before the request is sent; it is the same
                    // object held in schoolAccounts, so the in-memory row carries these values
                    // whatever the server answers.
                    schoolAccountsEntity.AccountName = et_account_name.getText().toString().trim();
                    schoolAccountsEntity.OpeningBalance = et_opening_balance.getText().toString().trim();
                    schoolAccountsEntity.accountTypeName = sp_account_type.getSelectedItem().toString();
                    // The type id comes from the same spinner position as the name stored on the
                    // line above, keeping the two consistent.
                    schoolAccountsEntity.AccountType = masterEntriesAccountType.get(sp_account_type.getSelectedItemPosition()).MasterEntryId;
                    schoolAccountsEntity.AccountDate = btn_account_start_date.getText().toString();

                    updateAccount(schoolAccountsEntity);
                }
                /*
                 * When this method view.setOnclicklistener will overriden as we are creating new onclick event. But as the onclick event will not have
                 * dismiss function we must dismiss the dialog explicitly.
                 * Using the button switch here will act as listener.
                 */
                if (isOkPressed) {
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Sends the entity's current values as a PUT and, on code 200, stores the returned accounts
     * array the same way createAccount does.
     */
    void updateAccount(SchoolAccountsEntity schoolAccountsEntity) {

        progressBar.show();

        JSONObject param = new JSONObject();
        // The account id is kept apart from param, so it is not part of the request body.
        JSONObject accountIdParam = new JSONObject();
        try {
            accountIdParam.put("AccountId", schoolAccountsEntity.AccountId);
            param.put("AccountType", schoolAccountsEntity.AccountType);
            param.put("AccountName", schoolAccountsEntity.AccountName);
            param.put("OpeningBalance", schoolAccountsEntity.OpeningBalance);
            param.put("AccountDate", schoolAccountsEntity.AccountDate);
            // As on create, the status is always sent as Active.
            param.put("AccountStatus", "Active");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Gc.getSharedPreference("HostName", this) + "V5/finance/accounts/" + accountIdParam;

        // The body again comes from the getBody override below, not from the empty object passed
        // here.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.cancel();
                        // Only 200 is handled specially; any other code, including 401 and 500,
                        // shows the server message on a blue snackbar.
                        switch (response.optString("code")) {
                            case "200":
                                try {
                                    JSONArray accountArray = response.getJSONObject("result").getJSONArray("accounts");
                                    saveSchoolAccountsToDataBase(accountArray);
                                    Config.responseSnackBarHandler(getString(R.string.success), findViewById(R.id.ll_account_activity),
                                            getResources().getColor(R.color.fragment_first_green));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                break;
                            default:
                                Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.ll_account_activity), getResources().getColor(R.color.fragment_first_blue));
                                break;
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures take the same path as in createAccount: the dialog closes and the
                // shared error handler reports it.
                progressBar.cancel();
                Config.responseVolleyErrorHandler(AccountActivity.this, error, findViewById(R.id.ll_account_activity));
            }
        }) {

            /* (non-Javadoc)
             * @see com.android.volley.Request#getHeaders()
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same header set as in createAccount, read when the request is built.
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("APPKEY", "YOUR_APP_KEY");
                headers.put("ORGKEY", Gc.getSharedPreference("organizationKey", getApplicationContext()));
                headers.put("DBNAME", Gc.getSharedPreference("organization_name", getApplicationContext()));
                headers.put("Content-Type", "application/json");
                headers.put("DEVICE", "ANDROID");
                headers.put("DEVICEID", Gc.id(getApplicationContext()));
                headers.put("USERID", Gc.getSharedPreference("USERID", getApplicationContext()));
                headers.put("USERTYPE", Gc.getSharedPreference("UserTypeId", getApplicationContext()));
                headers.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken", getApplicationContext()));
                headers.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, getApplicationContext()));
                return headers;
            }


            @Override
            public byte[] getBody() {
                try {
                    // param holds the edited fields, serialised as UTF-8 JSON.
                    return param == null ? null : param.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", param.toString(), "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };

        // Same timing as create: attempts wait 3000, 9000 and 27000 ms before giving up.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0F));

        // Adding request to request queue
        AppRequestQueueController.getInstance(getApplicationContext()).
                addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Does nothing for an empty array, so the flag and the table are left as they were; otherwise
     * it raises the flag, maps the JSON to entities and inserts them off the UI thread.
     */
    private void saveSchoolAccountsToDataBase(JSONArray schoolAccountArray) {
        /* Save flag to sharedpreference */

        if (schoolAccountArray.length() > 0) {
            // The flag is written before the insert, so it reads EXISTS even if the mapping below
            // then throws.
            HashMap<String, String> saveMap = new HashMap<String, String>();
            saveMap.put("ACCOUNTEXISTS", "EXISTS");
            Gc.setSharedPreference(saveMap, AccountActivity.this);


            /* Map the json array to entities and insert them on a background thread */
            try {
                // Mapping runs on the calling thread; a JSONException here skips the insert
                // completely, so no partial list is written.
                ArrayList<SchoolAccountsEntity> schoolAccountsEntities = MapModelToEntity.mapSchoolAccountsToEntity(schoolAccountArray);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The insert runs on its own thread so the UI thread does not wait on
                        // it. The LiveData observer then brings the change back to the UI.
                        mDb.schoolAccountsModel().insertSchoolAccount(schoolAccountsEntities);
                    }
                };

                // A plain thread is started per save with no handle kept; the insert result
                // reaches the screen only through the LiveData observer.
                Thread t = new Thread(r);
                t.start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // action_save is always hidden on this screen; the help and next items come from the same
        // shared menu.
        getMenuInflater().inflate(R.menu.menu_help_save_next, menu);
        menu.findItem(R.id.action_save).setVisible(false);
        // The next item is hidden once accounts exist, but the flag is read only when the menu is
        // built, so a change made while the screen is open shows on the next menu build.
        if (Gc.getSharedPreference("ACCOUNTEXISTS", this).equalsIgnoreCase("EXISTS")) {
            menu.findItem(R.id.menu_next).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                // The help dialog is built on every tap and has only an OK button that just closes
                // it.
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(AccountActivity.this);
                helpBuilder.setMessage(Html
                        .fromHtml("<Br> School Details !<Br>School Name<Br><B>Email</B> + <B>Phone</B> + <B>Country</B> : " +
                                "<font color='#ce001f'>Are Mandatory</font>" +
                                "<Br><B>Click help at top to see this message</B> " +
                                ":<font color='#ce001f'>Again</font>"));
                helpBuilder.setTitle(getString(R.string.help));
                helpBuilder.setIcon(R.drawable.ic_help);
                helpBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
                helpBuilder.show();
                break;
            case R.id.menu_next:
                // Next simply leaves this screen the same way the back key does.
                onBackPressed();
                break;
        }
        // The superclass call still runs after either branch, so unmatched items are handled as
        // usual.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up-navigation, when enabled in onCreate, behaves like the back key and returns true to
        // mark it handled.
        onBackPressed();
        return true;
    }

    /**
     * Inner class so it can read the outer schoolAccounts and colorIs directly; it holds no list
     * of its own, so it always shows what the observer last copied in.
     */
    public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.finance_account_list, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Only name and type are tinted with the app colour; date and balances keep the
            // layout's text colour.
            holder.account_name.setText(schoolAccounts.get(position).AccountName);
            holder.account_name.setTextColor(colorIs);

            holder.account_type.setText(schoolAccounts.get(position).accountTypeName);
            holder.account_type.setTextColor(colorIs);

            holder.accountStartDate.setText(schoolAccounts.get(position).AccountDate);

            // AccountBalance is shown as stored from the server; this screen never computes or
            // edits it.
            holder.current_balance.setText(schoolAccounts.get(position).AccountBalance);

            holder.opening_balance.setText(schoolAccounts.get(position).OpeningBalance);

        }

        @Override
        public int getItemCount() {
            // Follows schoolAccounts, so the list is empty until the first observer callback.
            return schoolAccounts.size();
        }

        /**
         * Looks up the five text views once per row view so binding does not search the layout
         * again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView account_name;
            TextView accountStartDate;
            TextView account_type;
            TextView opening_balance;
            TextView current_balance;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                account_name = itemView.findViewById(R.id.account_name);
                accountStartDate = itemView.findViewById(R.id.accountStartDate);
                account_type = itemView.findViewById(R.id.account_type);
                opening_balance = itemView.findViewById(R.id.opening_balance);
                current_balance = itemView.findViewById(R.id.current_balance);

                // The listener is set once per holder, and the row is looked up with
                // getAdapterPosition when tapped, so a recycled holder opens the account it
                // currently shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);

                        // A one-item menu whose only entry, at index 0, opens the update dialog.
                        builder.setItems(new String[]{getString(R.string.update)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which is the index of the tapped menu entry, and only 0 exists.
                                switch (which) {
                                    case 0:
                                        /* Update account on click of update */
                                        showDialogForAccountUpdate(schoolAccounts.get(getAdapterPosition()));
                                        break;

                                }
                            }
                        });

                        builder.show();
                    }
                });
            }
        }


    }
}
