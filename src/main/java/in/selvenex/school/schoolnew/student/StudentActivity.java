/*
 * Lists the students of the current session from the local database, lets the user search them,
 * and opens per-student screens or sends a request to cancel a termination. onResume observes one
 * of two database queries, chosen by the Terminated flag that the terminated-students button
 * flips. Each answer replaces both the shown list and its unfiltered copy, and onPause stops that
 * observation. The search box narrows the shown list from the copy, and the adapter reads the
 * shown list by position. Tapping a row opens an action dialog, or, when the screen was started
 * with an "action" extra, goes straight to that action's screen.
 */
package in.selvenex.school.schoolnew.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.attendance.StudentMonthAttendanceActivity;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.communicate.SendSMSActivity;
import in.selvenex.school.schoolnew.exam.ExamResultStudentActivity;
import in.selvenex.school.schoolnew.feesetup.feetype.StudentFeeListActivity;
import in.selvenex.school.schoolnew.feesetup.feetype.receive.FeeReceiptsActivity;
import in.selvenex.school.schoolnew.reviewlog.ViewFeedback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its callbacks share state through fields: the shown list and its full copy, the observed
 * LiveData, the Terminated flag and the requested action. The adapter and the listeners all read
 * these fields directly.
 */
public class StudentActivity extends AppCompatActivity {

    /**
     * Database handle set in onCreate; every query and the insert after a cancelled termination go
     * through its schoolStudentModel.
     */
    MainDatabase mDb;
    /**
     * Rows currently shown. The adapter reads this list by position and filterStudent rebuilds it,
     * so after a search it holds only a subset of studentfilterList.
     */
    private ArrayList<SchoolStudentEntity> schoolStudentList = new ArrayList<>();

    /**
     * Full result of the last query answer. It is never filtered, so an empty search text restores
     * every row from it.
     */
    private ArrayList<SchoolStudentEntity> studentfilterList = new ArrayList<>();

    private StudentListAdapter adapter;
    private FloatingActionButton fb_student_add;
    /**
     * App color from Config.getAppColor, used for the action bar, the add button, the toggle text,
     * and each row's name and class text in onBindViewHolder.
     */
    private int colorIs;

    /**
     * Needs fb_student_add and btn_terminated_student already looked up, which is why onCreate
     * calls it only after both findViewById calls; called earlier, it would throw a
     * NullPointerException.
     */
    private void setColorApp() {
        colorIs = Config.getAppColor(this, true);
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(colorIs));
        fb_student_add.setBackgroundTintList(ColorStateList.valueOf(colorIs));
        btn_terminated_student.setTextColor(colorIs);
    }

    /**
     * Shown while the cancel-termination request is in flight; both the response callback and the
     * error callback hide it again.
     */
    ProgressBar progressBar;

    /**
     * Wires the views and listeners only. No query is observed here: onResume runs after onCreate,
     * so it starts the first observation and sets shownStudents before the toggle button can be
     * pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student);
        mDb = MainDatabase.getDatabase(this);
        fb_student_add = (FloatingActionButton) findViewById(R.id.fb_student_add);
        progressBar = (ProgressBar) findViewById(com.itutorethiopia.myschool.R.id.progressBar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Opens the create screen with request code 1113; onActivityResult shows the message
        // returned with an OK result.
        fb_student_add.setOnClickListener(view -> {
            showActivityForStudentCreate();
        });

        /**
         * Only Show if normal login, In Case of Picker Login, Hide this
         */
        if (Gc.getSharedPreference("STUDENTSETUPALLOWED", this).
                equalsIgnoreCase("TRUE")) {
            // Shown only when the stored flag equals TRUE, ignoring case; the action check below
            // can still hide it again.
            fb_student_add.show();
        }
        // nullToEmpty turns a missing "action" extra into "", so the later checks compare against
        // "" and never meet null.
        action_requested = Strings.nullToEmpty(getIntent().getStringExtra("action"));
        // Any non-empty action hides the add button, overriding the show above, and a snackbar
        // asks the user to pick a student.
        if (!"".equalsIgnoreCase(action_requested)) {
            fb_student_add.hide();
            Config.responseSnackBarHandler(getString(R.string.select_student), findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
        }



        // Must be looked up before setColorApp runs, since that method sets this button's text
        // color.
        btn_terminated_student = ( Button ) findViewById( R.id.btn_terminated_student );
        btn_terminated_student.setOnClickListener( view -> {

            // Flips Terminated before testing it, so each press alternates between the two
            // queries. First press (false to true) loads getAllSessionStudents; the next press
            // loads getAllStudentsSession again. The shown query's observers are removed first,
            // so only the query of the shown list writes into the lists.
            shownStudents.removeObservers(StudentActivity.this);
            if(Terminated ^= true){
                (shownStudents = mDb.schoolStudentModel().getAllSessionStudents( Gc.getSharedPreference( "APPSESSION",StudentActivity.this ) ))
                        .observe( StudentActivity.this, schoolStudentEntities -> {
                            schoolStudentList.clear();
                            studentfilterList.clear();
                            schoolStudentList.addAll( schoolStudentEntities );
                            studentfilterList.addAll( schoolStudentEntities );
                            adapter.notifyDataSetChanged();
                        } );
            }
            else{
                (shownStudents = mDb.schoolStudentModel().getAllStudentsSession( Gc.getSharedPreference("APPSESSION",StudentActivity.this) ))
                        .observe( StudentActivity.this, schoolStudentEntities -> {
                            schoolStudentList.clear();
                            studentfilterList.clear();
                            schoolStudentList.addAll( schoolStudentEntities );
                            studentfilterList.addAll( schoolStudentEntities );
                            adapter.notifyDataSetChanged();
                        } );
            }
        } );

        // The list background is set from resources here, while each row sets its own background
        // in onBindViewHolder.
        RecyclerView recyclerView_student_list = (RecyclerView) findViewById(R.id.rv_student_list);
        recyclerView_student_list.setBackgroundColor(getResources().getColor(R.color.backgroundColor));
        // Tells RecyclerView that changes to the adapter's contents do not change the size of the
        // list view itself, so it skips relayout of its own bounds.
        recyclerView_student_list.setHasFixedSize(true);
        recyclerView_student_list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads schoolStudentList directly, so every change to that list must be
        // followed by notifyDataSetChanged, as the observers and filterStudent do.
        adapter = new StudentListAdapter();
        recyclerView_student_list.setAdapter(adapter);
        // Runs last among the view setup, after every view it colors has been found.
        setColorApp();


        // Ads load only when the lowercased plan type is absent from Gc.STRING_ARRAY and the
        // advertisement status preference equals yes, ignoring case.
        if(!Arrays.asList(Gc.STRING_ARRAY).contains(Gc.getSharedPreference(Gc.ERPPLANTYPE,
                getApplicationContext()).toLowerCase())) {
            if (Gc.getSharedPreference("ERPADDVERTISEMENTSTATUS", StudentActivity.this).toLowerCase()
                    .equalsIgnoreCase("yes"))
                Config.adsInitialize("YOUR_AD_UNIT_ID",
                        StudentActivity.this, findViewById(R.id.adMobView));
        }
    }



    /**
     * Binds rows of schoolStudentList to item_for_list_data views. It keeps no data of its own and
     * relies on the activity's fields, including colorIs and action_requested.
     */
    public class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_list_data, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

            // A row whose Status is "Terminated" is painted gray, any other row white. A terminated
            // row still shows with the flag off until the other query answers after the toggle.
            if(schoolStudentList.get( position ).Status.equalsIgnoreCase( "Terminated" )){
                if (schoolStudentList.get( position ).Status.equalsIgnoreCase( "Terminated" )) {
                    holder.itemView.setBackgroundColor( Color.GRAY );
                } else {
                    holder.itemView.setBackgroundColor( Color.WHITE );
                }
                // Underscores in the stored name show as spaces, for example "First_Last" shows as
                // "First Last". The second line joins class and section, for example "Grade 5 :
                // A".
                holder.tv_item_name.setText( schoolStudentList.get( position ).StudentName.replace( "_", " " ) );
                holder.tv_item_name.setTextColor( colorIs );
                holder.tv_designation.setText( schoolStudentList.get( position ).ClassName + " : " + schoolStudentList.get( position ).SectionName );
                holder.tv_designation.setTextColor( colorIs );
                holder.tv_admission_no.setText( schoolStudentList.get( position ).AdmissionNo );
                // An empty image path sets the default icon directly. Otherwise Glide loads a
                // half-size thumbnail first, falls back to ic_single on a load error, and caches
                // both the original and resized images on disk (DiskCacheStrategy.ALL).
                if (!"".equals( schoolStudentList.get( position ).studentProfileImage )) {
                    Glide.with( StudentActivity.this )
                            .load( schoolStudentList.get( position ).studentProfileImage )
                            .apply(
                                    new RequestOptions()
                                            .error( R.drawable.ic_single )
                                            .diskCacheStrategy( DiskCacheStrategy.ALL )
                            )
                            .thumbnail( 0.5f )
                            .into( holder.iv_item_icon );
                } else {
                    // The icon is set explicitly because holders are reused; without this a
                    // recycled row would keep the previous student's photo.
                    holder.iv_item_icon.setImageDrawable( getDrawable( R.drawable.ic_single ) );
                }
            }
            else if(!schoolStudentList.get( position ).Status.equalsIgnoreCase( "Terminated" )) {
                // A row that is not terminated must reset the background to white, since a
                // recycled holder may still be gray from a terminated row.
                holder.itemView.setBackgroundColor( Color.WHITE );
                holder.tv_item_name.setText( schoolStudentList.get( position ).StudentName.replace( "_", " " ) );
                holder.tv_item_name.setTextColor( colorIs );
                holder.tv_designation.setText( schoolStudentList.get( position ).ClassName + " : " + schoolStudentList.get( position ).SectionName );
                holder.tv_designation.setTextColor( colorIs );
                holder.tv_admission_no.setText( schoolStudentList.get( position ).AdmissionNo );
                if (!"".equals( schoolStudentList.get( position ).studentProfileImage )) {
                    Glide.with( StudentActivity.this )
                            .load( schoolStudentList.get( position ).studentProfileImage )
                            .apply(
                                    new RequestOptions()
                                            .error( R.drawable.ic_single )
                                            .diskCacheStrategy( DiskCacheStrategy.ALL )
                            )
                            .thumbnail( 0.5f )
                            .into( holder.iv_item_icon );
                } else {
                    holder.iv_item_icon.setImageDrawable( getDrawable( R.drawable.ic_single ) );
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shown list, so a search shrinks the number of rows.
            return schoolStudentList.size();
        }

        /**
         * Holds the row views and attaches the tap handler once per holder. The handler looks up
         * the student by position at tap time rather than at bind time.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            CircleImageView iv_item_icon;
            TextView tv_item_name, tv_designation, tv_admission_no;

            public MyViewHolder(View view) {
                super(view);
                iv_item_icon = view.findViewById(R.id.tv_item_profile_image);

                iv_item_icon.setVisibility(View.VISIBLE);

                tv_item_name = (TextView) view.findViewById(R.id.tv_item_title);
                tv_designation = (TextView) view.findViewById(R.id.tv_item_subtitle);
                tv_designation.setVisibility(View.VISIBLE);
                tv_admission_no = (TextView) view.findViewById(R.id.tv_admission_no);
                tv_admission_no.setVisibility(View.VISIBLE);
                /*
                 * To Active On Click
                 * */
                view.setOnClickListener(v -> {

                    // Each tap builds a fresh dialog. getAdapterPosition is read when the tap
                    // happens, so it gives the row's current position even if the list changed
                    // after binding.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(StudentActivity.this);
                    // The row is serialized with Gson into the "student" extra that every opened
                    // screen receives. It is a snapshot, so later changes to the list entity do
                    // not reach it.
                    String studentJson = new Gson().toJson(schoolStudentList.get(getAdapterPosition()));
                    // The last menu item depends on Status: exactly "Terminated" (case-sensitive
                    // here, unlike the row color check) offers cancelling the termination, and any
                    // other status offers terminating.
                    String terminationLabel;
                    if( schoolStudentList.get(getAdapterPosition()).Status.equals( "Terminated" ) ){
                        terminationLabel = getResources().getString( R.string.cancel_termination );
                    }
                    else{
                        terminationLabel = getResources().getString( R.string.terminate_student );
                    }
                    // The array order fixes the switch indexes: 0 edit, 1 fee update, 2 fee
                    // payment, 3 SMS, 4 attendance, 5 exam result, 6 the termination item.
                    String[] menuList = new String[]{getResources().getString( R.string.edit ),
                            getResources().getString( R.string.update_student_fee ),
                            getResources().getString( R.string.fee_payment ),
                            getResources().getString( R.string.sms ),
                            getResources().getString( R.string.view_attendance ), getResources().getString( R.string.exam_result_scholastic ), terminationLabel
                    };
                    builder.setItems(menuList, (dialogInterface, i) -> {
                        switch (i) {
                            case 0:
                                /**
                                 * Sended to call Update Student
                                 */
                                if(Gc.getSharedPreference("STUDENTSETUPALLOWED" ,StudentActivity.this)
                                        .equalsIgnoreCase("TRUE")) {
                                    // Edit reuses the create screen, passing the student extra,
                                    // with the same request code 1113.
                                    showActivityForStudentUpdate(studentJson);
                                } else {
                                    // Without the permission only a snackbar appears and nothing
                                    // opens; the other gated cases below follow the same pattern.
                                    Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                            findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                                }
                                break;
                            case 1:
                                /**
                                 * Update Student Fee List
                                 */
                                if(Gc.getSharedPreference("FEESETUPALLOWED" ,StudentActivity.this)
                                        .equalsIgnoreCase("TRUE")) {
                                    // Fee setup is gated by FEESETUPALLOWED rather than
                                    // STUDENTSETUPALLOWED.
                                    startActivity(new Intent(StudentActivity.this, StudentFeeListActivity.class).putExtra("student", studentJson));
                                } else {
                                    Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                            findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                                }
                                break;

                            // Fee payment, attendance and exam result open without any permission
                            // check.
                            case 2:
                                /**
                                 * FeeReceiptsActivity
                                 */
                                startActivity(new Intent(StudentActivity.this, FeeReceiptsActivity.class)
                                        .putExtra("student", studentJson));
                                break;
                            case 3:
                                /**
                                 * Send Message To Student
                                 */
                                if(Gc.getSharedPreference("SENDMESSAGEALLOWED" ,StudentActivity.this)
                                        .equalsIgnoreCase("TRUE")) {
                                    startActivity(new Intent(StudentActivity.this, SendSMSActivity.class)
                                            .putExtra("student", studentJson));
                                } else {
                                    Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                            findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                                }
                                break;
                            case 4:
                                /**
                                 * Show Attendance List
                                 */
                                startActivity(new Intent(StudentActivity.this, StudentMonthAttendanceActivity.class)
                                        .putExtra("student", studentJson));
                                break;
                            case 5:
                                /*
                                 * Exam Result
                                 * */
                                startActivity(new Intent(StudentActivity.this, ExamResultStudentActivity.class)
                                        .putExtra("student", studentJson));
                                break;
                            case 6:
                                /*
                                 * Terminating Student
                                 * */
                                /**
                                 * Terminate Student
                                 */
                                if(Gc.getSharedPreference("STUDENTSETUPALLOWED" ,StudentActivity.this)
                                        .equalsIgnoreCase("TRUE")) {
                                    // Status is read again by position when the item is chosen.
                                    // "Terminated" leads to the confirm dialog and the PUT
                                    // request; any other status opens the terminate screen with
                                    // request code 1119.
                                    if( schoolStudentList.get(getAdapterPosition()).Status.equals( "Terminated" ) ){
                                        studentTerminationCancel( studentJson );
                                    }
                                    else{
                                        showActivityForStudentTerminate( studentJson );
                                    }
                                } else {
                                    Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                            findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                                }
                                break;
                            case 7:
                                /*
                                 * Document (not implement )
                                 * */
                                /**
                                 * View Student Document
                                 */
                                if(Gc.getSharedPreference("STUDENTSETUPALLOWED" ,StudentActivity.this)
                                        .equalsIgnoreCase("TRUE")) {
                                    Config.responseSnackBarHandler(getString(R.string.comming_soon),
                                            findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                                } else {
                                    Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                            findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                                }
                                break;
                        }
                    });


                    /*
                     * Check Activity called with any parameter
                     * */
                    if ("".equalsIgnoreCase(action_requested)) {
                        /*
                         * Show Action Dialog
                         * */
                        builder.show();
                    } else if ("sms".equalsIgnoreCase(action_requested)) {
                        /**
                         * Send Message To Student
                         */
                        if(Gc.getSharedPreference("SENDMESSAGEALLOWED" ,StudentActivity.this)
                                .equalsIgnoreCase("TRUE")) {
                            // Reached when the action is "sms" and sending is allowed: the tap
                            // skips the dialog and opens the SMS screen directly.
                            startActivity(new Intent(StudentActivity.this, SendSMSActivity.class)
                                    .putExtra("student", studentJson));
                        } else {
                            Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                    findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                        }
                    } else if ("updateStudentFee".equalsIgnoreCase(action_requested)) {
                        /*
                         * Update Student Fee List
                         * */
                        if(Gc.getSharedPreference("FEESETUPALLOWED" ,StudentActivity.this)
                                .equalsIgnoreCase("TRUE")) {
                            // The same direct route for "updateStudentFee", gated by
                            // FEESETUPALLOWED. Below, both "feepayment" and "feeReceipt" open
                            // FeeReceiptsActivity, and an action that matches none of the listed
                            // names makes a tap do nothing.
                            startActivity(new Intent(StudentActivity.this, StudentFeeListActivity.class)
                                    .putExtra("student", studentJson));
                        } else {
                            Config.responseSnackBarHandler(getString(R.string.permission_denied),
                                    findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                        }
                    } else if ("feepayment".equalsIgnoreCase(action_requested)) {
                        /**
                         * FeeReceiptsActivity
                         */
                        startActivity(new Intent(StudentActivity.this, FeeReceiptsActivity.class)
                                .putExtra("student", studentJson));
                    } else if ("feeReceipt".equalsIgnoreCase(action_requested)) {
                        /*
                         * Fee Receipt List
                         * */
                        startActivity(new Intent(StudentActivity.this, FeeReceiptsActivity.class)
                                .putExtra("student", studentJson));
                    } else if ("scholasticExamResult".equalsIgnoreCase(action_requested)) {
                        /*
                         * Exam Result
                         * */
                        startActivity(new Intent(StudentActivity.this, ExamResultStudentActivity.class)
                                .putExtra("student", studentJson));
                    } else if ("reviewLog".equalsIgnoreCase(action_requested)) {
                        /*
                         * Show Student review List
                         * */
                        startActivity(new Intent(StudentActivity.this, ViewFeedback.class)
                                .putExtra("student", studentJson));
                    }
                });
            }

        }
    }




    @Override
    protected void onResume() {
        super.onResume();

        // Observes the query of the shown list (every student of the session while Terminated is
        // on), so a return from another screen keeps it. onPause removes that observer again.
        (shownStudents = Terminated ? mDb.schoolStudentModel().getAllSessionStudents( Gc.getSharedPreference("APPSESSION",StudentActivity.this) ) :
        mDb.schoolStudentModel().getAllStudentsSession( Gc.getSharedPreference("APPSESSION",StudentActivity.this) ))
                .observe( StudentActivity.this, schoolStudentEntities -> {
                    schoolStudentList.clear();
                    studentfilterList.clear();
                    schoolStudentList.addAll( schoolStudentEntities );
                    studentfilterList.addAll( schoolStudentEntities );
                    // Called only after both lists are filled, so the adapter sees the final row
                    // count. Like the toggle observers, each answer also drops any search text
                    // that was in effect.
                    adapter.notifyDataSetChanged();
                } );



    }



    @Override
    protected void onPause() {
        super.onPause();
        // Removes the observers of the shown query; onResume observes it again.
        shownStudents.removeObservers(StudentActivity.this);
    }

    /**
     * Request code 1113 is shared with the update flow; onActivityResult handles both the same
     * way.
     */
    void showActivityForStudentCreate() {
        Intent intent = new Intent(StudentActivity.this, StudentCreateActivity.class);
        startActivityForResult(intent, 1113);
    }

    void showActivityForStudentUpdate(String student) {
        Intent intent = new Intent(StudentActivity.this, StudentCreateActivity.class);
        intent.putExtra("student", student);
        startActivityForResult(intent, 1113);
    }

    /**
     * Uses request code 1119, which onActivityResult handles separately from 1113.
     */
    void showActivityForStudentTerminate(String student) {
        Intent intent = new Intent(StudentActivity.this, StudentTerminateActivity.class);
        intent.putExtra("student", student);
        startActivityForResult(intent, 1119);
    }


    /**
     * Asks for confirmation before sending the request. setCancelable(false) means only Yes or No
     * can close the dialog, and No does nothing.
     */
    private void studentTerminationCancel(final String student) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( StudentActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setTitle( "Are You Sure To Cancel Termination ?" );
        alertDialog.setIcon(getResources().getDrawable( R.drawable.ic_alert));
        alertDialog.setPositiveButton( R.string.yes, ( dialog, which ) -> {
            // Parses the JSON snapshot back into a new entity, so the list's own object is
            // untouched; this copy is the one whose Status is changed and saved.
            SchoolStudentEntity entity = new Gson().fromJson(student, SchoolStudentEntity.class);
            try {
                cancelTermination(entity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } ).setNegativeButton( R.string.no, null );
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Sends {"RegistrationId": ...} by PUT to the stored host name followed by
     * V5/studentParent/studentTermination. It then branches on the "code" string in the JSON
     * reply, not on the HTTP status.
     */
    private void cancelTermination(SchoolStudentEntity entity) throws JSONException {
        progressBar.setVisibility( View.VISIBLE );

        JSONObject postData = new JSONObject();
        postData.put("RegistrationId" ,entity.RegistrationId);

        // HostName is concatenated directly, so it must already end with the separator the path
        // needs; nothing is inserted between the two parts.
        String URL = Gc.getSharedPreference("HostName",StudentActivity.this) +
                "V5/studentParent/studentTermination";

        // The empty JSONObject passed here is not what goes on the wire; the getBody override
        // below sends postData instead.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest( Request.Method.PUT,URL,new JSONObject(),
                response -> {
                    progressBar.setVisibility( View.GONE );
                    // optString yields "" when "code" is absent, and that falls to the default
                    // branch, which shows the reply's message.
                    switch (response.optString("code")) {
                        case "200":
                            // Only the local copy's Status changes here. The shown list changes
                            // only when the observed query answers again.
                            entity.Status = "Studying";

                            ArrayList<SchoolStudentEntity> list = new ArrayList<>();
                            list.add( entity );
                            // The database write runs off the main thread so the UI does not wait
                            // on it.
                            Thread mThread = new Thread(() -> mDb.schoolStudentModel().insertStudents(list));
                            mThread.start();

                            Config.responseSnackBarHandler(response.optString("message" )
                                    , findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_green));
                            break;
                        // A 401 code marks NOTAUTHORIZED in preferences and returns to
                        // AdminNavigationDrawerNew. CLEAR_TOP with SINGLE_TOP reuses an existing
                        // instance of that screen and closes the screens above it, and finish
                        // closes this one.
                        case "401":
                            /*
                             * Add true in not authorized field
                             * */
                            HashMap<String, String> userInfo = new HashMap<>();
                            userInfo.put("NOTAUTHORIZED", "TRUE");
                            Gc.setSharedPreference(userInfo, StudentActivity.this);


                            Intent mainIntent = new Intent(StudentActivity.this, AdminNavigationDrawerNew.class);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mainIntent);
                            finish();
                            break;
                        // A 500 code records ISORGANIZATIONDELETED the same way and returns to the
                        // same screen.
                        case "500":

                            HashMap<String, String> userInfo2 = new HashMap<>();
                            userInfo2.put("ISORGANIZATIONDELETED", "TRUE");
                            Gc.setSharedPreference(userInfo2, StudentActivity.this);
                            Intent mainIntent2 = new Intent(StudentActivity.this, AdminNavigationDrawerNew.class);
                            mainIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mainIntent2);
                            finish();
                            break;
                        default:
                            Config.responseSnackBarHandler( response.optString("message" )
                                    , findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_blue));
                            break;
                    }
                }, error -> {
                // Network and HTTP-level errors hide the progress bar and hand the error to
                // Config.responseVolleyErrorHandler, which shows it on the activity's root view.
                progressBar.setVisibility( View.GONE );
                Config.responseVolleyErrorHandler(this, error, findViewById(R.id.ll_student_activity));
        }) {
            // Each request carries the session identity read from preferences: organization key,
            // database name, user id and type, access token and plan type, plus DEVICE and the
            // device id from Gc.id.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("APPKEY", "YOUR_APP_KEY");
                headers.put("ORGKEY", Gc.getSharedPreference("organizationKey", getApplicationContext()));
                headers.put("DBNAME", Gc.getSharedPreference("organization_name", getApplicationContext()));

                headers.put("Content-Type", "application/json");
                headers.put("DEVICE", "ANDROID");
                headers.put("DEVICEID", Gc.id(getApplicationContext()));
                headers.put("USERID", Gc.getSharedPreference("USERID", getApplicationContext()));

                headers.put("USERTYPE", Gc.getSharedPreference("UserTypeId", getApplicationContext()));
                headers.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken",
                        getApplicationContext()));
                headers.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, getApplicationContext()));


                return headers;
            }

            // Overrides the body so that postData is sent as UTF-8 bytes. Both the null check and
            // the encoding catch result in no body.
            @Nullable
            @Override
            public byte[] getBody() {
                try {
                    return postData == null ? null : postData.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            postData.toString(), "utf-8");
                    return null;
                }
            }

            // Matches the Content-Type header set in getHeaders.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        /*
         * Retry On network timeout , Retry up to 2 Times
         * */
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                2,
                2));

        // With the policy above, Volley first waits 3000 ms. Each timeout adds the current timeout
        // times 2, so the first retry allows 9000 ms and the second 27000 ms; after that the error
        // callback runs.
        AppRequestQueueController.getInstance(getApplicationContext()).
                addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Toggle button that switches between the two queries; its text color follows colorIs.
     */
    Button btn_terminated_student;
    /**
     * False observes getAllStudentsSession and true observes getAllSessionStudents. The flag
     * survives pause and resume, so onResume restores the chosen query; it is not saved in the
     * instance state, so a recreated activity starts with false.
     */
    boolean Terminated = false;
    /**
     * The LiveData currently observed. The toggle and onPause remove its observers before it is
     * replaced, so only one query writes into the lists.
     */
    LiveData<List<SchoolStudentEntity>> shownStudents;



    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow in the action bar behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Empty when the screen was opened without an "action" extra; otherwise it decides what a row
     * tap does instead of the dialog.
     */
    String action_requested;

    /**
     * For either request code, an OK result shows the returned "message" extra, and any other
     * result code shows nothing. requireNonNull throws if an OK result arrives without extras.
     * Only other request codes reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1113) {
            if (resultCode == Activity.RESULT_OK) {
                Config.responseSnackBarHandler(Objects.requireNonNull
                                (data.getExtras()).getString("message")
                        , findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_green));
            }
        } else if(requestCode == 1119){
            if (resultCode == Activity.RESULT_OK) {
                Config.responseSnackBarHandler(Objects.requireNonNull
                                (data.getExtras()).getString("message")
                        , findViewById(R.id.ll_student_activity), getResources().getColor(R.color.fragment_first_green));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /*
     * For Action Bar Search Option*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view is tied to this activity's searchable configuration through
        // SearchManager.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)
                menu.findItem(R.id.action_search1).getActionView();
        Objects.requireNonNull(searchManager);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Both submitting and every keystroke run the filter, so the rows update while the user
        // types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterStudent(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterStudent(newText);
                return true;
            }
        });
        return true;
    }


    /**
     * Rebuilds the shown list from studentfilterList. Empty text restores every row; otherwise a
     * row stays if its name, class or admission number contains the lowercased text. For example,
     * "a-1" keeps a row with admission number "A-12". The name is matched as stored, underscores
     * included, and SectionName is not searched.
     */
    void filterStudent(String s) {
        schoolStudentList.clear();
        if (s.isEmpty()) {
            schoolStudentList.addAll(studentfilterList);
        } else {
            s = s.toLowerCase();
            for (SchoolStudentEntity dataModel : studentfilterList) {
                if (dataModel.StudentName.toLowerCase().contains(s) ||
                        dataModel.ClassName.toLowerCase().contains(s) ||
                        dataModel.AdmissionNo.toLowerCase().contains(s)) {
                    schoolStudentList.add(dataModel);
                }
            }
        }
        // Needed because the adapter reads schoolStudentList directly; without it the rows would
        // show stale data.
        adapter.notifyDataSetChanged();
    }



}
