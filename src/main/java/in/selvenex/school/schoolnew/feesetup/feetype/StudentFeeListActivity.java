package in.selvenex.school.schoolnew.feesetup.feetype;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.studentfee.StudentFeeFragment;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;

/**
 * The fees of the "student" extra (a SchoolStudentEntity as JSON), editable and saved, in the fee
 * screens' StudentFeeFragment: its class spinner starts at the LAST_USED_SECTION_ID preference, set
 * here to the student's section, and its student spinner is moved to the student once it is filled.
 */
public class StudentFeeListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_fee_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        SchoolStudentEntity student = new Gson().fromJson(getIntent().getStringExtra("student"), SchoolStudentEntity.class);
        setTitle(getString(R.string.update_student_fee) + ": " + student.StudentName);
        if (savedInstanceState != null) return;

        Prefs.with(this).getSharedPreferences().edit().putString(Config.LAST_USED_SECTION_ID, student.SectionId)
                .putString(Config.LAST_USED_CLASS_ID, student.ClassId).commit();
        getFragmentManager().beginTransaction()
                .add(R.id.fl_student_fee_list, new StudentFeeFragment(), "studentFeeList").commit();

        // The fragment fills its student spinner ("name (admission no)") again on each class or
        // student list answer. Each new list is moved to this student before the selection of its
        // first entry is delivered, so the fragment loads this student's fees only.
        String label = student.StudentName + " (" + student.AdmissionNo + ")";
        View root = findViewById(R.id.fl_student_fee_list);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Adapter seen;

            @Override
            public void onGlobalLayout() {
                Spinner sp_student = root.findViewById(R.id.sp_fee_payment_student);
                Adapter adapter = sp_student == null ? null : sp_student.getAdapter();
                if (adapter == null || adapter == seen) return;
                seen = adapter;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (label.equals(adapter.getItem(i))) sp_student.setSelection(i);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
