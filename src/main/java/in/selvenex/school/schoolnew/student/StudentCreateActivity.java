/*
 * One form serves both adding and editing: whether the "student" extra is present sets the title,
 * prefills the fields and later picks POST or PUT. The class-section spinner is filled from Room
 * for the session in the APPSESSION preference, and sections mirrors its entries by index so the
 * selected position maps back to a SectionId. On a "200" answer the students the server returns
 * are written to Room before the screen closes, so screens observing the database show the change.
 */
package in.selvenex.school.schoolnew.student;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.DB.MainDatabase;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.model.ClassNameSectionName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a student, or with the "student" extra (a SchoolStudentEntity as JSON) edits that one. The
 * server's student is stored in Room and the screen returns RESULT_OK with "message".
 */
public class StudentCreateActivity extends AppCompatActivity {

    private EditText et_student_name, et_admission_no, et_photo;
    private Spinner sp_class_section;
    /**
     * Same order as the spinner's entries; cleared and refilled on each Room emission.
     */
    private final ArrayList<ClassNameSectionName> sections = new ArrayList<>();
    /**
     * Null in add mode; save checks it to choose POST or PUT and the path.
     */
    private SchoolStudentEntity student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_create);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        et_student_name = findViewById(R.id.et_student_name);
        et_admission_no = findViewById(R.id.et_admission_no);
        et_photo = findViewById(R.id.et_student_photo);
        sp_class_section = findViewById(R.id.sp_student_class_section);

        String json = getIntent().getStringExtra("student");
        if (json == null) {
            setTitle(R.string.add_student);
        } else {
            setTitle(R.string.edit_student);
            student = new Gson().fromJson(json, SchoolStudentEntity.class);
            et_student_name.setText(student.StudentName);
            et_admission_no.setText(student.AdmissionNo);
            et_photo.setText(student.studentProfileImage);
        }

        // The LiveData observer is tied to this activity's lifecycle and runs again whenever the
        // stored sections change, resetting the spinner and its selection.
        MainDatabase.getDatabase(this).schoolClassSectionModel()
                .getClassNameSectionList(Gc.getSharedPreference("APPSESSION", this))
                .observe(this, list -> {
                    sections.clear();
                    sections.addAll(list);
                    ArrayList<String> names = new ArrayList<>();
                    // Defaults to the first entry; in edit mode it becomes the index of the
                    // student's section, e.g. if that section is listed third, names.size() is 2
                    // when it is reached, so selected is 2.
                    int selected = 0;
                    for (ClassNameSectionName section : list) {
                        if (student != null && section.SectionId.equals(student.SectionId)) selected = names.size();
                        names.add(section.ClassName + " : " + section.SectionName);
                    }
                    sp_class_section.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
                    sp_class_section.setSelection(selected);
                });

        findViewById(R.id.btn_student_save).setOnClickListener(view -> {
            try {
                save();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void save() throws JSONException {
        String name = et_student_name.getText().toString().trim();
        String number = et_admission_no.getText().toString().trim();
        // Checks run in order name, admission number, sections, and each tap flags only the first
        // problem found.
        if (name.isEmpty()) {
            et_student_name.setError(getString(R.string.field_required));
            return;
        }
        if (number.isEmpty()) {
            et_admission_no.setError(getString(R.string.field_required));
            return;
        }
        // With no sections loaded the spinner has no entries, so save stops here before indexing
        // sections.
        if (sections.isEmpty()) {
            Config.responseSnackBarHandler(getString(R.string.classes_not_available),
                    findViewById(R.id.ll_student_screen), getResources().getColor(R.color.fragment_first_blue));
            return;
        }
        JSONObject body = new JSONObject();
        body.put("StudentName", name);
        body.put("AdmissionNo", number);
        // The spinner position indexes sections directly, which holds because both are filled from
        // the same list in the same order.
        body.put("SectionId", sections.get(sp_class_section.getSelectedItemPosition()).SectionId);
        body.put("studentProfileImage", et_photo.getText().toString().trim());
        body.put("Session", Gc.getSharedPreference("APPSESSION", this));

        String path = "studentParent/student";
        // Edit mode appends the AdmissionId as JSON text, giving
        // studentParent/student/{"AdmissionId":…}; add mode posts to studentParent/student.
        if (student != null) path += "/" + new JSONObject().put("AdmissionId", student.AdmissionId);
        // StudentRequest sends with zero retries, so one tap creates or updates at most once.
        StudentRequest.send(this, student == null ? Request.Method.POST : Request.Method.PUT, path, body, response -> {
            List<SchoolStudentEntity> saved = new Gson().fromJson(
                    response.optJSONObject("result").optJSONArray("students").toString(),
                    new TypeToken<List<SchoolStudentEntity>>() {
                    }.getType());
            // The students in result.students are stored before the screen finishes.
            MainDatabase.getDatabase(this).schoolStudentModel().insertStudents(saved);
            // The caller receives the server's message to show after this screen closes.
            setResult(RESULT_OK, new Intent().putExtra("message", response.optString("message")));
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
