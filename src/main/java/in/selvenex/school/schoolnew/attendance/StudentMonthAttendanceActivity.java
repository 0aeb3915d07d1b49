/*
 * Shows one month of the chosen student's attendance. onCreate reveals the month button and loads
 * the current month, and each pick in the date dialog moves the shared month calendar and loads
 * again. loadMonth labels the button from that calendar, then hands the inherited load method a
 * MonthYear key and a formatter for each row.
 */
package in.selvenex.school.schoolnew.attendance;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import in.selvenex.school.R;
import in.selvenex.school.schoolnew.student.StudentRecordsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attendance of the "student" extra for one month (this month at first; the month button picks
 * another), from the server.
 */
public class StudentMonthAttendanceActivity extends StudentRecordsActivity {

    private final Calendar month = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.view_attendance) + ": " + student.StudentName);
        Button btn_month = findViewById(R.id.btn_student_month);
        btn_month.setVisibility(View.VISIBLE);
        btn_month.setOnClickListener(view -> new DatePickerDialog(this, (picker, year, monthOfYear, day) -> {
            // Only the year and month matter, so the day is forced to 1. Keeping day 31 with
            // February would make a lenient Calendar roll over into March.
            month.set(year, monthOfYear, 1);
            loadMonth();
        }, month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1).show());
        loadMonth();
    }

    private void loadMonth() {
        ((Button) findViewById(R.id.btn_student_month)).setText(
                new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(month.getTime()));
        JSONObject key = new JSONObject();
        try {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so March 2024
            // gives "03-2024".
            key.put("MonthYear", new SimpleDateFormat("MM-yyyy", Locale.ENGLISH).format(month.getTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        load("attendance/studentAttendance", key, "attendance",
                row -> row.optString("Date") + "    " + row.optString("Status"));
    }
}
