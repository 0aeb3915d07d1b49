/*
 * Opens one fee screen according to the "id" extra of the Intent that started this activity. Class
 * and transport fee setup first check a permission flag stored in the shared preferences; without
 * it a toast is shown and the activity closes. The chosen fragment is added under the id as its
 * tag only on the first create. After recreation it is found again by that tag, so onRestart can
 * refresh the payment screen when the user returns from confirming a payment.
 */
package in.selvenex.school.managefee;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.payment.FeePaymentFragment;
import in.selvenex.school.managefee.setup.FeeSetupFragment;
import in.selvenex.school.managefee.studentfee.StudentFeeFragment;
import in.selvenex.school.schoolnew.finance.setup.AccountActivity;

/**
 * Hosts the fee screen chosen by the "id" extra: "feePayment", "studentFee", "addClassFee" and
 * "addTransportFee" as framework fragments tagged with that id (they cancel their requests by
 * tag); "feeAccount" opens AccountActivity instead.
 */
public class AnotherActivity extends AppCompatActivity {

    /**
     * Reset on recreation and then refilled from the fragment manager, because onRestart reaches
     * the fragment through this field.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.valueOf turns a missing extra into the text "null". The chain of equals calls
        // below therefore never meets null, and a missing id falls through to the last branch.
        String id = String.valueOf(getIntent().getStringExtra("id"));
        SharedPreferences sp = Prefs.with(this).getSharedPreferences();
        if (id.equals("feeAccount")) {
            // The account screen is a separate activity. This one finishes before any layout is
            // set, so it never shows on screen.
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        } else if (id.equals("feePayment")) {
            setTitle(R.string.fee_payment);
            fragment = new FeePaymentFragment();
        } else if (id.equals("studentFee")) {
            setTitle(R.string.update_student_fee);
            fragment = new StudentFeeFragment();
        } else if (id.equals("addClassFee") || id.equals("addTransportFee")) {
            // The same permission checks as the fee screens' snackbar actions.
            boolean transport = id.equals("addTransportFee");
            // A missing flag reads as false, so setup opens only when the flag was stored as true.
            if (!sp.getBoolean(transport ? Config.TRANSPORT_FEE_PERMISSION : Config.CLASS_FEE_PERMISSION, false)) {
                Toast.makeText(this, transport ? "Permission not available : TRANSPORT FEE !"
                        : "Permission not available : CLASS FEE !", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            setTitle(transport ? R.string.transport_fee : R.string.class_fee);
            // The transport flag travels in the fragment's arguments, so a recreated fragment
            // still knows which setup it shows.
            fragment = FeeSetupFragment.newInstance(transport);
        } else {
            // An unknown id, including a missing one, closes the screen without showing anything.
            finish();
            return;
        }
        setContentView(R.layout.activity_another);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        // The framework restores added fragments by itself after recreation, so adding again would
        // stack a second copy. The tag is the id, and FeeSetupFragment uses getTag() to tag and
        // cancel its requests.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fl_another, fragment, id).commit();
        } else {
            // The fragment built above in the branch is discarded here in favour of the one the
            // framework restored.
            fragment = getFragmentManager().findFragmentByTag(id);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from FeeConfirmationActivity: the dues and the account balances may have changed.
        if (fragment instanceof FeePaymentFragment) {
            ((FeePaymentFragment) fragment).getFeeSrtucture();
            ((FeePaymentFragment) fragment).getAccountListFromServer();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Replaces the default closing animation, so the screen slides out while the one below
        // stays still.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out);
        return true;
    }
}
