package in.selvenex.school.managefee.payment;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Confirms a fee payment ("isNotPaid" true) or shows a paid receipt ("isNotPaid" false), from the
 * extras feeList, date, accountObj, transactionId and registerStudentObj. Placeholder until that
 * work is done.
 */
public class FeeConfirmationActivity extends AppCompatActivity {
}
