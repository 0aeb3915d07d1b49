/*
 * Shows the school subjects of the current session and lets the user search them, create and
 * rename them, and assign them to class sections. onResume observes two database queries: one
 * fills the subject lists the adapter draws, and one fills the class-section lists the assignment
 * dialog uses. Create, rename and assign each send a Volley request whose reply is written back to
 * the database on a new thread. The observers then refresh the screen from that write.
 * Shared-preference flags decide which row actions and buttons appear, and back navigation stays
 * blocked until the SUBJECTEXISTS flag reads EXISTS.
 */
package in.selvenex.school.schoolnew.subject;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.SchoolSubjectsClassEntity;
import in.selvenex.school.schoolnew.DB.SchoolSubjectsEntity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.common.MapModelToEntity;
import in.selvenex.school.schoolnew.model.ClassNameSectionName;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectActivity extends AppCompatActivity {
    private FloatingActionButton fb_subject_add;
    private ProgressDialog progressBar;
    private SubjectAdapter adapter;
    private int colorIs;
    private RecyclerView mRecyclerView;
    /**
     * The rows the adapter draws. filterSubject rebuilds this list from subjectFilterList, so
     * after a search it can hold fewer items than the database returned.
     */
    private ArrayList<SchoolSubjectsEntity> schoolSubjects = new ArrayList<>();
    /**
     * The full subject list from the last database emission, kept unfiltered so that clearing a
     * search can restore every row.
     */
    private ArrayList<SchoolSubjectsEntity> subjectFilterList = new ArrayList<>();
    /**
     * Section rows from the database. An index here matches the same index in sectionList, which
     * is how the assignment dialog turns a checked position into a SectionId.
     */
    private ArrayList<ClassNameSectionName> classNameSectionList = new ArrayList<>();
    /**
     * Starts as one empty label and is replaced by the section observer in onResume with one
     * "ClassName SectionName" label per section.
     */
    String[] sectionList = new String[]{""};
    /**
     * Labels for the menu shown on a row tap. Index 0 is assign-to-classes and index 1 is rename,
     * which matches the switch in MyViewHolder. It stays null when neither permission preference
     * is TRUE.
     */
    String[] permissions;
    /**
     * The subject the rename dialog is editing. Its name and abbreviation are overwritten in place
     * before the update request is built.
     */
    SchoolSubjectsEntity subjectUpdate;
    MainDatabase mDb;

    /**
     * colorIs tints the action bar and the add button here, and the adapter later uses it as the
     * subject-name text colour. This must run after fb_subject_add has been looked up.
     */
    private void setColorApp(){
        colorIs = Config.getAppColor(this, true);
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(
                new ColorDrawable(colorIs));
        fb_subject_add.setBackgroundTintList(ColorStateList.valueOf(colorIs));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);
        // The database handle is needed before onResume registers its observers and before
        // assignSubjectToClass queries the section mapping.
        mDb = MainDatabase.getDatabase(this);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        fb_subject_add = findViewById(R.id.fb_subject_add);
        fb_subject_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Floating button clicked","in subject");
                showDialogForSubjectCreate();
            }
        });
        // The progress dialog cannot be dismissed by the user. The create and update requests show
        // it, and their response and error callbacks cancel it.
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);

        mRecyclerView = findViewById(R.id.rv_subject_list);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.backgroundColor));
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new SubjectAdapter();
        mRecyclerView.setAdapter(adapter);

        // With create permission the row menu offers both assign and rename, and the add button is
        // shown. With display-only permission the menu offers just assign.
        if (Gc.getSharedPreference("SUBJECTCREATEALLOWED",this).equalsIgnoreCase("TRUE")) {
            permissions = new String[]{getResources().getString(R.string.subject_for_classes),
                    getResources().getString(R.string.rename)};
            fb_subject_add.show();
        }
        else if (Gc.getSharedPreference("SUBJECTDISPLAYALLOWED",this).equalsIgnoreCase("TRUE")) {
            permissions = new String[]{getString(R.string.subject_for_classes)};
        }
        // The SETUP extra shows the add button even without create permission. nullToEmpty turns a
        // missing extra into "" so the comparison cannot throw.
        if (Strings.nullToEmpty(getIntent().getStringExtra("SETUP")).equalsIgnoreCase("SETUP")){
            fb_subject_add.show();
        }
        setColorApp();
        // Ads load only when the lower-cased plan type is not in Gc.STRING_ARRAY and the
        // advertisement status preference is "yes".
        if (!Arrays.asList(Gc.STRING_ARRAY).contains(Gc.getSharedPreference(Gc.ERPPLANTYPE,getApplicationContext()).toLowerCase()) &&
                Gc.getSharedPreference("ERPADDVERTISEMENTSTATUS",this).toLowerCase().equalsIgnoreCase("yes")) {
            Config.adsInitialize("YOUR_AD_UNIT_ID", this, findViewById(R.id.adMobView));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both queries are scoped to the APPSESSION preference. Observing in onResume with this
        // activity as owner means each resume registers fresh observers, and onPause removes them.
        LiveData<List<SchoolSubjectsEntity>> schoolSubjectsEntityLiveData = mDb.schoolSubjectsModel()
                .getSchoolSubjects(Gc.getSharedPreference("APPSESSION", this));
        schoolSubjectsEntityLiveData.observe(this, new Observer<List<SchoolSubjectsEntity>>() {
            @Override
            public void onChanged(List<SchoolSubjectsEntity> schoolSubjectsEntities) {
                // Each emission replaces both lists with the database rows. Any search text typed
                // earlier is not applied again, so the full list is shown until the query changes.
                schoolSubjects.clear();
                subjectFilterList.clear();
                for (int i = 0; i < schoolSubjectsEntities.size(); i++) {
                    schoolSubjects.add(schoolSubjectsEntities.get(i));
                }
                subjectFilterList.addAll(schoolSubjectsEntities);
                adapter.notifyDataSetChanged();
            }
        });
        LiveData<List<ClassNameSectionName>> sectionNameLiveData = mDb.schoolClassSectionModel()
                .getClassNameSectionList(Gc.getSharedPreference("APPSESSION", this));
        sectionNameLiveData.observe(this, new Observer<List<ClassNameSectionName>>() {
            @Override
            public void onChanged(List<ClassNameSectionName> classNameSectionNames) {
                classNameSectionList.clear();
                classNameSectionList.addAll(classNameSectionNames);
                // The array is reallocated at the new size so it always has exactly one label per
                // section. For example, ClassName "5" and SectionName "A" give the label "5 A".
                sectionList = new String[classNameSectionList.size()];
                for (int i = 0; i < classNameSectionList.size(); i++) {
                    sectionList[i] = classNameSectionList.get(i).ClassName + " "
                            + classNameSectionList.get(i).SectionName;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The same queries are requested again and this activity's observers are removed from what
        // they return, so observers do not pile up across resume and pause cycles.
        mDb.schoolSubjectsModel().getSchoolSubjects(Gc.getSharedPreference("APPSESSION", this)).removeObservers(this);
        mDb.schoolClassSectionModel()
                .getClassNameSectionList(Gc.getSharedPreference("APPSESSION", this)).removeObservers(this);
    }

    /**
     * Opens an empty name-and-abbreviation form. The Add button's real handler is attached after
     * show, which keeps the dialog open when validation fails.
     */
    void showDialogForSubjectCreate(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_edit);
        builder.setTitle(R.string.create_subject);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = LayoutInflater.from(SubjectActivity.this).inflate(R.layout.subject_create, null);
        final EditText et_subject_name = view.findViewById(R.id.et_subject_name);
        et_subject_name.setHint(R.string.subject_name);
        final EditText et_subject_abbr = view.findViewById(R.id.et_subject_abbr);
        builder.setView(view);
        // Add action buttons
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // This listener only logs. The click handler installed below replaces the button's
                // default behaviour, which would otherwise dismiss the dialog on every click.
                Log.i("Positive button called","");
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton is read only after show, because the dialog's buttons exist only once it has
        // been shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate fields
                boolean wantToCloseDialog = false;
                // The name is checked before the abbreviation, so when both are blank only the
                // name field shows an error.
                if (et_subject_name.getText().toString().trim().isEmpty()){
                    et_subject_name.setError(getString(R.string.error_field_required),
                            getResources().getDrawable(R.drawable.ic_alert));
                } else if (et_subject_abbr.getText().toString().trim().isEmpty()){
                    et_subject_abbr.setError(getString(R.string.error_field_required),
                            getResources().getDrawable(R.drawable.ic_alert));
                }
                else {
                    Log.i("Subject name",et_subject_name.getText().toString());
                    Log.i("Abbreviation",et_subject_abbr.getText().toString());
                    // Both values are trimmed before sending, and the dialog closes before the
                    // server replies. Success or failure is then reported by the request's own
                    // snackbar.
                    createSubject(et_subject_name.getText().toString().trim(), et_subject_abbr.getText().toString().trim());
                    wantToCloseDialog = true;
                }
                if (wantToCloseDialog) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Same form and validation as the create dialog, prefilled with the subject's current name and
     * abbreviation.
     */
    void showDialogForSubjectRename(SchoolSubjectsEntity subject){
        subjectUpdate = subject;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_edit);
        builder.setTitle(R.string.update_subject);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = LayoutInflater.from(SubjectActivity.this).inflate(R.layout.subject_create, null);
        final EditText et_subject_name = view.findViewById(R.id.et_subject_name);
        et_subject_name.setText(subject.SubjectName);
        final EditText et_subject_abbr = view.findViewById(R.id.et_subject_abbr);
        et_subject_abbr.setText(subject.SubjectAbb);
        builder.setView(view);
        // Add action buttons
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i("Positive button called","");
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate fields
                boolean wantToCloseDialog = false;
                if (et_subject_name.getText().toString().trim().isEmpty()){
                    et_subject_name.setError(getString(R.string.error_field_required),
                            getResources().getDrawable(R.drawable.ic_alert));
                } else if (et_subject_abbr.getText().toString().trim().isEmpty()){
                    et_subject_abbr.setError(getString(R.string.error_field_required),
                            getResources().getDrawable(R.drawable.ic_alert));
                }
                else {
                    Log.i("Subject name",et_subject_name.getText().toString());
                    Log.i("Abbreviation",et_subject_abbr.getText().toString());

                    // This changes the object held in the displayed list before the server has
                    // answered. The adapter is not notified here, and the rows refresh when the
                    // database emits.
                    subjectUpdate.SubjectName = et_subject_name.getText().toString().trim();
                    subjectUpdate.SubjectAbb = et_subject_abbr.getText().toString().trim();
                    try {
                        // A JSONException while building the body is only logged. The dialog still
                        // closes.
                        updateSubject(subjectUpdate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    wantToCloseDialog = true;
                }
                if (wantToCloseDialog) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * POSTs a new active subject for the current session with an empty Class field. A successful
     * reply stores the returned subjects and any subject-section mapping locally.
     */
    void createSubject(String subjectName, String Abbr){
        progressBar.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Session",Gc.getSharedPreference("APPSESSION",this));
            jsonObject.put("SubjectName",subjectName);
            jsonObject.put("SubjectAbb",Abbr);
            jsonObject.put("Class","");
            jsonObject.put("SubjectStatus","Active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base address comes from the HostName preference, so it must end in a separator for
        // the path to join correctly.
        String url = Gc.getSharedPreference("HostName", this)  +"V5/subject/subjects";

        // The empty JSONObject passed here is not what goes over the wire, because the getBody
        // override below sends jsonObject instead.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progressBar.cancel();
                Log.i("Subject ", response.toString());
                // The server's own "code" field picks the branch, not the HTTP status. optString
                // returns "" when the field is missing, which falls to default.
                switch (response.optString("code")){
                    case "200":
                        try {
                            // If "result", "subjects" or "subjectSectionMapping" is missing,
                            // getJSONArray throws. That skips the rest of this branch, including
                            // the success snackbar.
                            JSONObject jsonResult = response.getJSONObject("result");
                            JSONArray schoolSubject = jsonResult.getJSONArray("subjects");
                            saveSchoolSubjectsToDataBase(schoolSubject);
                            JSONArray schoolSubjectMapped = jsonResult.getJSONArray("subjectSectionMapping");
                            // A non-empty mapping sets the SUBJECTCLASSEXISTS flag and inserts the
                            // mapping rows on a new thread, which keeps the database write off the
                            // UI thread.
                            if (schoolSubjectMapped.length() > 0){
                                HashMap<String,String> fabPermission = new HashMap<>();
                                fabPermission.put("SUBJECTCLASSEXISTS","EXISTS");
                                Gc.setSharedPreference(fabPermission,SubjectActivity.this);
                                final ArrayList<SchoolSubjectsClassEntity> subjectsClassEntities = new Gson().
                                        fromJson(schoolSubjectMapped.toString(),
                                                new TypeToken<List<SchoolSubjectsClassEntity>>(){}.getType());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDb.schoolSubjectsClassModel().insertSubJectClassMapping(subjectsClassEntities);
                                    }
                                }).start();
                            }
                            Config.responseSnackBarHandler(response.optString("message"),
                                    findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_green));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Code "500" marks the organization as deleted in preferences. The activity
                    // then returns to the admin drawer and finishes itself.
                    case "500":
                        HashMap<String,String> node = new HashMap<>();
                        node.put("ISORGANIZATIONDELETED","TRUE");
                        Gc.setSharedPreference(node,SubjectActivity.this);

                        Intent intent1 = new Intent(SubjectActivity.this,
                                AdminNavigationDrawerNew.class);
                        // CLEAR_TOP removes the activities above an existing drawer instance. With
                        // SINGLE_TOP, that instance receives the intent instead of being
                        // recreated.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent1);
                        finish();
                        break;
                    // Code "401" sets the NOTAUTHORIZED flag and returns to the admin drawer in
                    // the same way.
                    case "401":
                        HashMap<String,String> node2 = new HashMap<>();
                        node2.put("NOTAUTHORIZED","TRUE");
                        Gc.setSharedPreference(node2,SubjectActivity.this);

                        Intent intent2 = new Intent(SubjectActivity.this,
                                AdminNavigationDrawerNew.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        finish();
                        break;
                    default:
                        Config.responseSnackBarHandler(response.optString("message"),
                                findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_blue));
                        break;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and non-2xx replies arrive here after retries run out. The
                // progress dialog must be cancelled here too, or it would stay up with no way to
                // dismiss it.
                progressBar.cancel();
                Config.responseVolleyErrorHandler(SubjectActivity.this,error,findViewById(R.id.ll_subject_activity));
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("APPKEY", "YOUR_APP_KEY");
                params.put("ORGKEY", Gc.getSharedPreference("organizationKey",getApplicationContext()));
                params.put("DBNAME", Gc.getSharedPreference("organization_name",getApplicationContext()));
                params.put("Content-Type", "application/json");
                params.put("DEVICE", "ANDROID");
                params.put("DEVICEID", Gc.id(getApplicationContext()));
                params.put("USERID", Gc.getSharedPreference("USERID",getApplicationContext()));
                params.put("USERTYPE", Gc.getSharedPreference("UserTypeId",getApplicationContext()));
                params.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken",getApplicationContext()));
                params.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE,getApplicationContext()));
                return params;
            }
            @Override
            public byte[] getBody() {
                try {
                    // Sends the fields built in createSubject as UTF-8 JSON text. The catch cannot
                    // be reached in practice, because Java guarantees UTF-8 support.
                    return jsonObject == null ? null : jsonObject.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", jsonObject.toString(), "utf-8");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // The timeout starts at 3000 ms, there are 2 retries, and each retry adds the current
        // timeout times 2.0. The attempts therefore wait 3000, 9000 and 27000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                2,
                2.0f));
        //Adding request to the queue
        AppRequestQueueController.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * The body holds no "Class" field, so the rename request carries only session, name,
     * abbreviation and status.
     */
    void updateSubject(SchoolSubjectsEntity subject) throws JSONException {
        // The progress dialog blocks the screen until the PUT response or error callback cancels
        // it.
        progressBar.show();
        JSONObject jsonObject = new JSONObject();
        // Unlike createSubject, a failing put here propagates as JSONException to the rename
        // dialog, and no request is sent.
        jsonObject.put("Session",Gc.getSharedPreference("APPSESSION",this));
        jsonObject.put("SubjectName",subject.SubjectName);
        jsonObject.put("SubjectAbb",subject.SubjectAbb);
        jsonObject.put("SubjectStatus","Active");
        JSONObject params = new JSONObject();
        params.put("SubjectId",subject.SubjectId);
        // The JSON text of params becomes the last path segment. For SubjectId "12" the URL ends
        // in subject/subjects/{"SubjectId":"12"}. The server reads the id from that segment, and
        // the body carries the subject's fields.
        String url = Gc.getSharedPreference("HostName", this)  +"V5/subject/subjects/"+params;

        // The PUT reply is handled exactly as in createSubject: it stores subjects and mapping on
        // code "200", leaves on "500" or "401", and otherwise shows the message.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url,
                new JSONObject(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progressBar.cancel();
                switch (response.optString("code")){
                    case "200":
                        try {
                            JSONObject jsonResult = response.getJSONObject("result");
                            JSONArray schoolSubject = jsonResult.getJSONArray("subjects");
                            saveSchoolSubjectsToDataBase(schoolSubject);
                            // The mapping rows are inserted as returned. Unlike the class
                            // assignment path, existing rows are not deleted first.
                            JSONArray schoolSubjectMapped = jsonResult.getJSONArray("subjectSectionMapping");
                            if (schoolSubjectMapped.length() > 0){
                                HashMap<String,String> fabPermission = new HashMap<>();
                                fabPermission.put("SUBJECTCLASSEXISTS","EXISTS");
                                Gc.setSharedPreference(fabPermission,SubjectActivity.this);
                                final ArrayList<SchoolSubjectsClassEntity> subjectsClassEntities = new Gson().
                                        fromJson(schoolSubjectMapped.toString(),
                                                new TypeToken<List<SchoolSubjectsClassEntity>>(){}.getType());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDb.schoolSubjectsClassModel().insertSubJectClassMapping(subjectsClassEntities);
                                    }
                                }).start();
                            }
                            Config.responseSnackBarHandler(response.optString("message"),
                                    findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_green));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Code "500" sets the organization-deleted flag and returns to the admin
                    // drawer.
                    case "500":
                        HashMap<String,String> node = new HashMap<>();
                        node.put("ISORGANIZATIONDELETED","TRUE");
                        Gc.setSharedPreference(node,SubjectActivity.this);

                        Intent intent1 = new Intent(SubjectActivity.this,
                                AdminNavigationDrawerNew.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent1);
                        finish();
                        break;
                    // Code "401" sets the not-authorized flag and returns to the admin drawer.
                    case "401":
                        HashMap<String,String> node2 = new HashMap<>();
                        node2.put("NOTAUTHORIZED","TRUE");
                        Gc.setSharedPreference(node2,SubjectActivity.this);

                        Intent intent2 = new Intent(SubjectActivity.this,
                                AdminNavigationDrawerNew.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        finish();
                        break;
                    default:
                        Config.responseSnackBarHandler(response.optString("message"),
                                findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_blue));
                        break;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path also cancels the progress dialog and passes the error to the
                // shared Volley error handler.
                progressBar.cancel();
                Config.responseVolleyErrorHandler(SubjectActivity.this,error,findViewById(R.id.ll_subject_activity));
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("APPKEY", "YOUR_APP_KEY");
                params.put("ORGKEY", Gc.getSharedPreference("organizationKey",getApplicationContext()));
                params.put("DBNAME", Gc.getSharedPreference("organization_name",getApplicationContext()));
                params.put("Content-Type", "application/json");
                params.put("DEVICE", "ANDROID");
                params.put("DEVICEID", Gc.id(getApplicationContext()));
                params.put("USERID", Gc.getSharedPreference("USERID",getApplicationContext()));
                params.put("USERTYPE", Gc.getSharedPreference("UserTypeId",getApplicationContext()));
                params.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken",getApplicationContext()));
                params.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE,getApplicationContext()));
                return params;
            }
            @Override
            public byte[] getBody() {
                try {
                    return jsonObject == null ? null : jsonObject.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", jsonObject.toString(), "utf-8");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // The retry policy is the same as in createSubject: 3000 ms, then 9000 ms, then 27000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                2,
                2.0f));
        //Adding request to the queue
        AppRequestQueueController.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * An empty array writes nothing and leaves the SUBJECTEXISTS flag untouched. A non-empty one
     * sets the flag, which unlocks back navigation, and inserts the mapped rows on a new thread.
     */
    private void saveSchoolSubjectsToDataBase(JSONArray schoolSubjectArray){
        if (schoolSubjectArray.length() > 0) {
            HashMap<String, String> fabPermission = new HashMap<>();
            fabPermission.put("SUBJECTEXISTS", "EXISTS");
            Gc.setSharedPreference(fabPermission, SubjectActivity.this);
            try {
                // The flag is set before mapping, so it stays set even if MapModelToEntity throws
                // and nothing is inserted.
                final ArrayList<SchoolSubjectsEntity> schoolSubjectsEntities = MapModelToEntity.mapSubjectModelToEntity(schoolSubjectArray);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDb.schoolSubjectsModel().insertSubject(schoolSubjectsEntities);
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a multi-choice list of every section, pre-checking those already mapped to this
     * subject. Each tick edits sectionids, which the Save button sends.
     */
    void assignSubjectToClass(final String subjectid){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_edit);
        builder.setTitle(R.string.subject_for_classes);
        // The mapped section ids are read from the database synchronously on the calling thread.
        // The returned list is also the one that later ticks change.
        final List<String> sectionids = mDb.schoolSubjectsClassModel().getClassForSubject(subjectid);
        // The checked array is sized from classNameSectionList, so its positions match sectionList
        // labels. For sections with ids "3" and "4" and mapped ids ["4"], the result is [false,
        // true].
        boolean[] checkedSection = new boolean[classNameSectionList.size()];
        for (int i = 0; i < classNameSectionList.size(); i++) {
            if (sectionids.contains(classNameSectionList.get(i).SectionId)) {
                checkedSection[i] = true;
            } else {
                checkedSection[i] = false;
            }
        }
        builder.setMultiChoiceItems(sectionList, checkedSection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int indexSelected, boolean isChecked) {
                // A tick appends the section's id, and an untick removes it by value. The list
                // always reflects the current selection when Save is pressed.
                if (isChecked) {
                    // If the user checked the item, add it to the selected items
                    sectionids.add(classNameSectionList.get(indexSelected).SectionId);
                } else if (sectionids.contains(classNameSectionList.get(indexSelected).SectionId)) {
                    // Else, if the item is already in the array, remove it
                    sectionids.remove(classNameSectionList.get(indexSelected).SectionId);
                }
            }
        });

        // Only users with create permission get a Save button. Otherwise the dialog only shows the
        // current mapping, with Cancel.
        if(Gc.getSharedPreference("SUBJECTCREATEALLOWED",this).equalsIgnoreCase("TRUE")){
            // Set the action buttons
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        updateClassAndSubjectAssign(sectionids,subjectid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * PUTs the chosen section ids as one comma-joined Class string for the subject, then replaces
     * the local mapping rows for that subject with the server's reply.
     */
    private void updateClassAndSubjectAssign(List<String>secionIds, final String subjectid) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String data = new String();
        for (int i = 0; i < secionIds.size(); i++) {
            // Each id is followed by a comma. For ["3","4"] this builds "3,4," and the next line
            // trims it to "3,4".
            data += secionIds.get(i)+",";
        }
        // The trim is skipped when no section is selected, so an empty selection sends Class as
        // "".
        data = (!"".equals(data)) ?data.substring(0, data.length() - 1):data;
        jsonObject.put( "Class", data);

        JSONObject params = new JSONObject();
        params.put("SubjectId",subjectid);
        // As in updateSubject, the JSON text of {"SubjectId": id} is appended as the last URL
        // segment.
        String url = Gc.getSharedPreference("HostName", this)  +"V5/subject/subjects/"+params;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url,
                new JSONObject(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // This path never shows the progress dialog. Cancelling a dialog that is not
                // showing has no visible effect.
                progressBar.cancel();
                Log.i("Subject class ", response.toString());
                switch (response.optString("code")){
                    case "200":
                        try {
                            JSONObject jsonResult = response.getJSONObject("result");
                            JSONArray schoolSubjectMapped = jsonResult.getJSONArray("subjectSectionMapping");
                            // Delete and insert run in order on one thread, so the old rows for
                            // this subject are gone before the new ones are written.
                            if (schoolSubjectMapped.length() > 0){
                                HashMap<String,String> fabPermission = new HashMap<>();
                                fabPermission.put("SUBJECTCLASSEXISTS","EXISTS");
                                Gc.setSharedPreference(fabPermission,SubjectActivity.this);
                                final ArrayList<SchoolSubjectsClassEntity> subjectsClassEntities = new Gson().
                                        fromJson(schoolSubjectMapped.toString(),
                                                new TypeToken<List<SchoolSubjectsClassEntity>>(){}.getType());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDb.schoolSubjectsClassModel().deleteAll(subjectid);
                                        mDb.schoolSubjectsClassModel().insertSubJectClassMapping(subjectsClassEntities);
                                    }
                                }).start();
                            }
                            else {
                                // An empty mapping in the reply clears every local mapping row for
                                // the subject, which matches sending an empty selection.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDb.schoolSubjectsClassModel().deleteAll(subjectid);
                                    }
                                }).start();
                            }
                            Config.responseSnackBarHandler(response.optString("message"),
                                    findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_green));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Here "500" sets the organization-deleted flag and finishes the activity
                    // without opening the admin drawer. The snackbar call follows finish.
                    case "500":
                        HashMap<String,String> node = new HashMap<>();
                        node.put("ISORGANIZATIONDELETED","TRUE");
                        Gc.setSharedPreference(node,SubjectActivity.this);
                        // The snackbar call after finish still runs, because finish only schedules
                        // the activity's teardown.
                        finish();
                        Config.responseSnackBarHandler(response.optString("message"),
                                findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_blue));
                        break;
                    // This switch has no "401" case, so that code falls to default and only shows
                    // the message.
                    default:
                        Config.responseSnackBarHandler(response.optString("message"),
                                findViewById(R.id.ll_subject_activity), getResources().getColor(R.color.fragment_first_blue));
                        break;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors reach the same shared Volley handler as the other requests.
                progressBar.cancel();
                Config.responseVolleyErrorHandler(SubjectActivity.this,error,findViewById(R.id.ll_subject_activity));
            }
        }){
            // The headers match those of the other two requests.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("APPKEY", "YOUR_APP_KEY");
                params.put("ORGKEY", Gc.getSharedPreference("organizationKey",getApplicationContext()));
                params.put("DBNAME", Gc.getSharedPreference("organization_name",getApplicationContext()));
                params.put("Content-Type", "application/json");
                params.put("DEVICE", "ANDROID");
                params.put("DEVICEID", Gc.id(getApplicationContext()));
                params.put("USERID", Gc.getSharedPreference("USERID",getApplicationContext()));
                params.put("USERTYPE", Gc.getSharedPreference("UserTypeId",getApplicationContext()));
                params.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken",getApplicationContext()));
                params.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE,getApplicationContext()));
                return params;
            }
            @Override
            public byte[] getBody() {
                try {
                    // The body is the single Class field built above.
                    return jsonObject == null ? null : jsonObject.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", jsonObject.toString(), "utf-8");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // The retry timing is the same: 3000, 9000 and 27000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                2,
                2.0f));
        //Adding request to the queue
        AppRequestQueueController.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Rename opens the edit dialog, and the request is sent only from that dialog's Add button.
     */
    void renameSubject(SchoolSubjectsEntity subject) throws JSONException {
        showDialogForSubjectRename(subject);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_save_next, menu);
        // The save action from the shared menu is not used on this screen.
        menu.findItem(R.id.action_save).setVisible(false);
        // The next item is hidden once subjects exist. The flag is read only when the menu is
        // built, so later changes need a menu rebuild to show.
        if (Gc.getSharedPreference("SUBJECTEXISTS",this).equalsIgnoreCase("EXISTS"))
            menu.findItem(R.id.menu_next).setVisible(false);
        // The search menu is inflated into the same menu, so the screen has help, next and search
        // items together.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search1).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Both submit and every keystroke re-filter, so the list narrows as the user types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterSubject(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterSubject(query);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The help dialog shows fixed HTML text, and its OK button only closes it.
            case R.id.action_help:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(Html.fromHtml("<Br> School Details !"+"<Br>"+
                        "School Name"+"<Br>"+
                        "<B>Email</B> + <B>Phone</B> + <B>Country</B> : <font color='#ce001f'>Are Mandatory</font>"+
                        "<Br><B>Click help at top to see this message</B> :<font color='#ce001f'>Again</font>"));
                alert.setTitle(getString(R.string.help));
                alert.setIcon(R.drawable.ic_help);
                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
                break;

            // Next goes through onBackPressed, so it is blocked the same way while no subjects
            // exist.
            case R.id.menu_next:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused, with a five-second snackbar, until a save of subjects has set
        // SUBJECTEXISTS to EXISTS.
        if (!Gc.getSharedPreference("SUBJECTEXISTS",this).equals("EXISTS")){
            final Snackbar snackbar = Snackbar.make(this.findViewById(R.id.ll_subject_activity), R.string.subjects_not_available, Snackbar.LENGTH_LONG);
            // setDuration overrides LENGTH_LONG with 5000 ms.
            snackbar.setDuration(5000);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.fragment_first_blue));
            snackbar.show();
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action-bar up arrow is routed through the same subject-exists check.
        onBackPressed();
        return true;
    }

    /**
     * Rebuilds schoolSubjects from the unfiltered copy by a case-insensitive substring match on
     * name or abbreviation. For example, "mat" keeps "Mathematics" and also any subject
     * abbreviated "MAT".
     */
    void filterSubject(String text){
        schoolSubjects.clear();
        // Empty text restores every row.
        if (text.isEmpty()){
            schoolSubjects.addAll(subjectFilterList);
        } else{
            text = text.toLowerCase();
            for(SchoolSubjectsEntity item: subjectFilterList){
                if (item.SubjectName.toLowerCase().contains(text) ||
                        Strings.nullToEmpty(item.SubjectAbb).toLowerCase().contains(text)){
                    schoolSubjects.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter reads schoolSubjects directly, so every change to that list must be followed by
     * notifyDataSetChanged, as the observer and filterSubject both do.
     */
    public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.MyViewHolder> {
        @Override
        public @NonNull
        SubjectAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subject_list_recycler,parent,false);

            return new SubjectAdapter.MyViewHolder(v);

        }

        @Override
        public void onBindViewHolder(@NonNull SubjectAdapter.MyViewHolder holder, int position) {
            holder.tv_subject_name.setText(schoolSubjects.get(position).SubjectName);
            // Subject names take the app colour chosen in setColorApp.
            holder.tv_subject_name.setTextColor(colorIs);
            holder.tv_subject_abbr.setText(schoolSubjects.get(position).SubjectAbb);
            holder.tv_subject_id.setText(schoolSubjects.get(position).SubjectId);
        }

        @Override
        public int getItemCount() {
            return schoolSubjects.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv_subject_name, tv_subject_abbr, tv_subject_id;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_subject_name = itemView.findViewById(R.id.tv_subject_name);
                tv_subject_abbr = itemView.findViewById(R.id.tv_subject_abbr);
                tv_subject_id = itemView.findViewById(R.id.tv_subject_id);
                // A tap opens the permissions menu. The chosen index is matched to 0 for assign
                // and 1 for rename, the same order in which onCreate builds permissions.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(SubjectActivity.this);

                        builder.setItems(permissions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               switch (which){
                                   case 0:
                                       // getAdapterPosition is read when the menu item is chosen,
                                       // and it indexes the possibly filtered schoolSubjects, so
                                       // the tapped row's subject is used.
                                       assignSubjectToClass(schoolSubjects.get(getAdapterPosition()).SubjectId);
                                       break;

                                   case 1:
                                       try {
                                           renameSubject(schoolSubjects.get(getAdapterPosition()));
                                       } catch (JSONException e) {
                                           e.printStackTrace();
                                       }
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
