package in.selvenex.school.schoolnew.feesetup.feetype.receive;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.selvenex.school.managefee.feereceipt.FeeReceiptActivity;
import in.selvenex.school.schoolnew.DB.SchoolStudentEntity;

/**
 * The fee payments and receipts of the "student" extra (a SchoolStudentEntity as JSON): opens the
 * fee screens' FeeReceiptActivity through its clearTop entry, which preselects the section and the
 * student.
 */
public class FeeReceiptsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolStudentEntity student = new Gson().fromJson(getIntent().getStringExtra("student"), SchoolStudentEntity.class);
        startActivity(new Intent(this, FeeReceiptActivity.class)
                .putExtra("clearTop", true)
                .putExtra("studentSectionId", student.SectionId)
                .putExtra("studentAdmissionId", student.AdmissionId));
        finish();
    }
}
