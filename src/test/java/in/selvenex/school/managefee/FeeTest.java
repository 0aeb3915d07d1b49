package in.selvenex.school.managefee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import in.selvenex.school.R;
import in.selvenex.school.SignedInTestBase;
import in.selvenex.school.TestSupport;
import in.selvenex.school.managefee.feereceipt.FeeReceiptActivity;
import in.selvenex.school.managefee.payment.FeeConfirmationActivity;
import in.selvenex.school.managefee.payment.FeePaymentFragment;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import stubserver.SchoolServer;

/** J13-J16 through AnotherActivity and FeeReceiptActivity as the app opens them. */
public class FeeTest extends SignedInTestBase {

    /** The stand-in's organisation (its state is package-private). */
    private JsonObject org() throws Exception {
        Field state = SchoolServer.class.getDeclaredField("state");
        state.setAccessible(true);
        return ((JsonObject) state.get(server)).getAsJsonArray("organizations").get(0).getAsJsonObject();
    }

    /** Signs in, opens the home screen and presses one of its buttons; returns what it starts. */
    private Intent fromHome(String user, String password, int button) {
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn(user, password));
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void waitShows(Activity a, int text) {
        TestSupport.waitFor(() -> shows(a.getWindow().getDecorView(), a.getString(text)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText amountField(Activity a, int row) {
        return ((LinearLayout) a.findViewById(R.id.ll_fee_payment_student_fee_list)).getChildAt(row).findViewById(R.id.et_item_amount);
    }

    private static int rows(Activity a, int list) {
        return ((LinearLayout) a.findViewById(list)).getChildCount();
    }

    @Test
    public void paysPartOfTheDuesIntoAnAccountAndSeesTheReceipt() throws Exception {
        org().getAsJsonArray("accounts").add(JsonObject.class.cast(com.google.gson.JsonParser.parseString(
                "{\"AccountId\":\"AC9\",\"AccountName\":\"Fee Desk\",\"AccountType\":\"M2\",\"OpeningBalance\":\"100\",\"AccountBalance\":\"0\"}")));
        ActivityController<AnotherActivity> controller =
                Robolectric.buildActivity(AnotherActivity.class, fromHome("admin", "admin123", R.id.btn_fee_payment)).setup();
        Activity a = controller.get();
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) > 0
                && ((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).getCount() == 4);
        FeePaymentFragment fragment = (FeePaymentFragment) a.getFragmentManager().findFragmentByTag("feePayment");
        fragment.myDateListener.onDateSet(null, 2026, 5, 1);
        // Asha's dues up to June 2026: tuition 1000 and transport 500 for May and June (April is paid).
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) == 4);
        assertEquals("3000.0", text(a, R.id.tv_fee_payment_paid_amount));
        amountField(a, 0).setText("400");
        assertEquals("2400.0", text(a, R.id.tv_fee_payment_total_amount));
        ((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).setSelection(3);
        a.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
        Intent confirm = shadowOf(a).getNextStartedActivity();
        FeeConfirmationActivity c = start(FeeConfirmationActivity.class, confirm);
        assertEquals("2400.0", text(c, R.id.tv_fee_confirmation_total));
        assertEquals(4, rows(c, R.id.ll_fee_confirmation_list));
        c.findViewById(R.id.btn_fee_confirmation_pay).performClick();
        TestSupport.waitFor(() -> c.findViewById(R.id.btn_fee_confirmation_pay).getVisibility() == View.GONE);
        JsonObject tr = org().getAsJsonArray("transactions").get(1).getAsJsonObject();
        assertTrue(text(c, R.id.tv_fee_confirmation_details).contains(tr.get("TransactionId").getAsString()));
        assertEquals("2400", tr.get("AmountPaid").getAsString());
        assertEquals("2400", org().getAsJsonArray("accounts").get(2).getAsJsonObject().get("AccountBalance").getAsString());

        // Back on the payment screen the dues and the balance are loaded again.
        controller.pause().stop().restart().resume();
        TestSupport.waitFor(() -> amountField(a, 0).getText().toString().equals("600"));
        assertTrue(((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).getItemAtPosition(3).toString().endsWith(": 2500"));

        FeeReceiptActivity receipts = start(FeeReceiptActivity.class, new Intent(a, FeeReceiptActivity.class));
        TestSupport.waitFor(() -> ((RecyclerView) receipts.findViewById(R.id.rv_fee_receipt_list)).getAdapter().getItemCount() == 2);
    }
}
