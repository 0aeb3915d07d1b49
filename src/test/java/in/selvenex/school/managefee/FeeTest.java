/*
 * Tests the fee screens that AnotherActivity hosts, choosing one by its "id" extra, along with the
 * receipt list and the payment confirmation screen, all against SchoolServer. org() reaches the
 * server's private JSON state by reflection, so tests can seed an account before a load and check
 * what a save stored. requestsInFlight() counts the requests still held by the app's Volley queue,
 * and settle() waits for that count to reach zero and for any snackbar to clear before the screen
 * is checked. Some steps hold the server's monitor so that an action runs before a load is
 * answered, or a screen is torn down while answers are pending.
 */
package in.selvenex.school.managefee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.R;
import in.selvenex.school.SignedInTestBase;
import in.selvenex.school.TestSupport;
import in.selvenex.school.managefee.feereceipt.FeeReceiptActivity;
import in.selvenex.school.managefee.payment.FeeConfirmationActivity;
import in.selvenex.school.managefee.payment.FeePaymentFragment;
import in.selvenex.school.managefee.studentfee.StudentFeeFragment;
import in.selvenex.school.models.RegisteredStudent;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.finance.setup.AccountActivity;
import stubserver.SchoolServer;

/** J13-J16 through AnotherActivity and FeeReceiptActivity as the app opens them. */
public class FeeTest extends SignedInTestBase {

    /** The stand-in's organisation (its state is package-private). */
    private JsonObject org() {
        // Reads the private "state" field of the running server instance and returns its first
        // organisation; Gson hands back the stored object itself, so adding to its arrays changes
        // what the server answers.
        try {
            Field state = SchoolServer.class.getDeclaredField("state");
            state.setAccessible(true);
            return ((JsonObject) state.get(server)).getAsJsonArray("organizations").get(0).getAsJsonObject();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** Signs in, opens the home screen and presses one of its buttons; returns what it starts. */
    private Intent fromHome(String user, String password, int button) {
        // Starts the home screen as this user, clicks the button and returns the intent the click
        // queued, consuming it; the caller builds the screen from it.
        AdminNavigationDrawerNew home = start(AdminNavigationDrawerNew.class, signIn(user, password));
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Walks the view tree depth first and is true when any TextView's text contains the given
     * text, snackbar text included when called on the decor view.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Waits for a text on screen, moving the clock so queued snackbars get their turn. */
    private static void waitShows(Activity a, int text) {
        // Each poll moves the clock 100 ms on top of waitFor's own step, then looks for the string
        // resource's text anywhere in the window.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shows(a.getWindow().getDecorView(), a.getString(text));
        });
    }

    /**
     * The fee screens load twice (onActivityCreated and onResume): waits until every answer has
     * landed and the load's hints, such as "No students available", are gone.
     */
    private static void settle() {
        // Loads finish with more requests (a spinner selection asks for the chosen student's
        // fees), so the wait ends only when none are left.
        TestSupport.waitFor(() -> {
            // A frame's layout fires the spinners' selections, which ask for the chosen student's fees.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return requestsInFlight() == 0;
        });
        // A hint snackbar from an earlier load could otherwise hold the queue and keep back the
        // one a later step checks.
        TestSupport.waitForNoSnackbar();
    }

    /** Volley counts no requests for us; a cancel filter that cancels none visits each one. */
    private static int requestsInFlight() {
        try {
            // Reads the private requestQueue of the app's AppRequestQueueController singleton.
            Field queue = AppRequestQueueController.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            // A one-element array lets the lambda add to a count it cannot reassign.
            int[] count = {0};
            ((RequestQueue) queue.get(AppRequestQueueController.getInstance(RuntimeEnvironment.getApplication())))
                    .cancelAll(request -> {
                        count[0]++;
                        return false;
                    });
            return count[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static EditText setupField(Activity a, int row, int id) {
        // Returns the field with the given id inside the row-th child of the fee setup list.
        return ((LinearLayout) a.findViewById(R.id.ll_fee_setup_list)).getChildAt(row).findViewById(id);
    }

    private Intent screen(String id) {
        // The "id" extra selects the hosted screen and matches the fragment tags looked up below,
        // such as "feePayment" and "studentFee".
        return new Intent(RuntimeEnvironment.getApplication(), AnotherActivity.class).putExtra("id", id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText amountField(Activity a, int row) {
        // Returns the amount field of the row-th fee row in the payment or student-fee list.
        return ((LinearLayout) a.findViewById(R.id.ll_fee_payment_student_fee_list)).getChildAt(row).findViewById(R.id.et_item_amount);
    }

    private static int rows(Activity a, int list) {
        return ((LinearLayout) a.findViewById(list)).getChildCount();
    }

    @Test
    public void paysPartOfTheDuesIntoAnAccountAndSeesTheReceipt() {
        // Adds a fourth account with opening balance 100 and balance 0; the account spinner's
        // count goes from 3 without it to 4 with it.
        org().getAsJsonArray("accounts").add(JsonParser.parseString(
                "{\"AccountId\":\"AC9\",\"AccountName\":\"Fee Desk\",\"AccountType\":\"M2\",\"OpeningBalance\":\"100\",\"AccountBalance\":\"0\"}"));
        ActivityController<AnotherActivity> controller =
                Robolectric.buildActivity(AnotherActivity.class, fromHome("admin", "admin123", R.id.btn_fee_payment)).setup();
        Activity a = controller.get();
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) > 0
                && ((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).getCount() == 4);
        settle();
        FeePaymentFragment fragment = (FeePaymentFragment) a.getFragmentManager().findFragmentByTag("feePayment");
        // Picking a later date brings in more months of dues, raising the rows to four.
        fragment.myDateListener.onDateSet(null, 2026, 5, 1);
        // Asha's dues up to June 2026: tuition 1000 and transport 500 for May and June (April is paid).
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) == 4);
        // Four dues add to 3000, that is twice 1000 plus twice 500.
        assertEquals("3000.0", text(a, R.id.tv_fee_payment_paid_amount));
        amountField(a, 0).setText("400");
        // Row 0 drops from 1000 to 400, so the total becomes 3000 - 1000 + 400 = 2400.
        assertEquals("2400.0", text(a, R.id.tv_fee_payment_total_amount));
        ((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).setSelection(3);
        a.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
        Intent confirm = shadowOf(a).getNextStartedActivity();
        // The confirmation screen receives the same four rows and the 2400 total through its
        // intent.
        FeeConfirmationActivity c = start(FeeConfirmationActivity.class, confirm);
        assertEquals("2400.0", text(c, R.id.tv_fee_confirmation_total));
        assertEquals(4, rows(c, R.id.ll_fee_confirmation_list));
        c.findViewById(R.id.btn_fee_confirmation_pay).performClick();
        // The pay button is hidden once the payment is recorded.
        TestSupport.waitFor(() -> c.findViewById(R.id.btn_fee_confirmation_pay).getVisibility() == View.GONE);
        // Transaction index 1 is the new one, after the seeded one; its id is shown in the
        // details, and its amount and the account balance are stored as "2400" without decimals.
        JsonObject tr = org().getAsJsonArray("transactions").get(1).getAsJsonObject();
        assertTrue(text(c, R.id.tv_fee_confirmation_details).contains(tr.get("TransactionId").getAsString()));
        assertEquals("2400", tr.get("AmountPaid").getAsString());
        assertEquals("2400", org().getAsJsonArray("accounts").get(2).getAsJsonObject().get("AccountBalance").getAsString());

        // Back on the payment screen the dues and the balance are loaded again.
        controller.pause().stop().restart().resume();
        // After the round trip, row 0 holds what is still owed: 1000 - 400 = 600.
        TestSupport.waitFor(() -> amountField(a, 0).getText().toString().equals("600"));
        // The account entry now reads 2500, which matches the opening 100 plus the 2400 stored as
        // its balance.
        assertTrue(((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).getItemAtPosition(3).toString().endsWith(": 2500"));

        FeeReceiptActivity receipts = start(FeeReceiptActivity.class, new Intent(a, FeeReceiptActivity.class));
        // Two receipts: the seeded one and the one just paid.
        TestSupport.waitFor(() -> ((RecyclerView) receipts.findViewById(R.id.rv_fee_receipt_list)).getAdapter().getItemCount() == 2);

        // Back on the payment screen and straight out again: the loads it started are answered
        // after it has gone (the stand-in answers nothing while its lock is held).
        synchronized (server) {
            // The screen is resumed and destroyed while the lock is held, so its loads are
            // answered only after it has gone; settle then lets those answers arrive.
            controller.pause().stop().restart().resume().pause().stop().destroy();
        }
        settle();
    }

    @Test
    public void paymentIsRefusedAboveTheBalanceOrWithoutAnAccountAndEmptySectionsShowNoDues() {
        signIn("admin", "admin123");
        AnotherActivity a;
        synchronized (server) {
            // Pay before the account list has loaded.
            a = start(AnotherActivity.class, screen("feePayment").putExtra("isPermissionForPayment", true));
            a.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
            // With no accounts loaded, the pay click starts nothing.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) > 0
                && ((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).getCount() == 3);
        settle();
        // 99999 exceeds the balance; the field's error is set while typing and begins with the
        // balance message.
        amountField(a, 0).setText("99999");
        assertTrue(amountField(a, 0).getError().toString().startsWith(a.getString(R.string.should_not_be_greater_than_balance_ammount)));
        a.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
        // Pressing pay with that amount shows the same message on screen.
        waitShows(a, R.string.should_not_be_greater_than_balance_ammount);
        // A number begun with its point counts as 0 so far.
        amountField(a, 0).setText("0");
        String total = text(a, R.id.tv_fee_payment_total_amount);
        amountField(a, 0).setText(".");
        // "." alone must leave the total as it was with "0".
        assertEquals(total, text(a, R.id.tv_fee_payment_total_amount));
        amountField(a, 0).setText("100");
        Spinner accounts = a.findViewById(R.id.sp_fee_payment_account_list);
        a.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
        // With a valid amount but no account picked, the error is set on the spinner's selected
        // view and nothing starts.
        assertEquals(a.getString(R.string.select_account), ((TextView) accounts.getSelectedView()).getError().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Clears the snackbar so the empty-class hint below is not queued behind it.
        TestSupport.waitForNoSnackbar();

        ((Spinner) a.findViewById(R.id.sp_fee_payment_class)).setSelection(2);
        waitShows(a, R.string.students_not_available);
        assertEquals(0, rows(a, R.id.ll_fee_payment_student_fee_list));
        assertEquals(View.GONE, a.findViewById(R.id.ll_account_details).getVisibility());
    }

    @Test
    public void parentSeesOwnDuesWithoutPaying() {
        AnotherActivity a = start(AnotherActivity.class, fromHome("parent1", "parent123", R.id.btn_fee_payment));
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) > 0);
        // For a parent the amounts cannot be edited, and the pay button and account choice are
        // hidden.
        assertFalse(amountField(a, 0).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.btn_fee_payment_pay_fee).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_fee_payment_account_selection).getVisibility());
    }

    @Test
    public void updatesAStudentsFeeWhichTheNextLoadAndTheDuesUse() {
        AnotherActivity a = start(AnotherActivity.class, fromHome("admin", "admin123", R.id.btn_student_fee));
        // Two fee rows with a monthly total of 1500 and a session total of 5000 are the seeded
        // figures.
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_payment_student_fee_list) == 2
                && text(a, R.id.tv_fee_payment_total_monthly).equals("1500.0"));
        settle();
        assertEquals("5000.0", text(a, R.id.tv_fee_payment_total_session));
        amountField(a, 0).setText("900");
        ((Spinner) a.findViewById(R.id.sp_fee_payment_account_list)).setSelection(2);
        // With row 0 at 900 and spinner position 2 chosen, the monthly total is 900 + 800 = 1700;
        // the two "." checks below show the 800 is the transport amount.
        TestSupport.waitFor(() -> text(a, R.id.tv_fee_payment_total_monthly).equals("1700.0"));
        // A number begun with its point counts as nothing so far, in a fee and in the transport amount.
        amountField(a, 0).setText(".");
        assertEquals("800.0", text(a, R.id.tv_fee_payment_total_monthly));
        amountField(a, 0).setText("900");
        EditText transport = a.findViewById(R.id.et_fee_payment_distance_amount);
        String distanceAmount = transport.getText().toString();
        transport.setText(".");
        assertEquals("900.0", text(a, R.id.tv_fee_payment_total_monthly));
        transport.setText(distanceAmount);
        ((StudentFeeFragment) a.getFragmentManager().findFragmentByTag("studentFee")).myDateListener.onDateSet(null, 2026, 5, 1);
        // On this screen the button saves the student's fee; the server's studentFees array then
        // has two entries.
        a.findViewById(R.id.btn_fee_payment_pay_fee).performClick();
        TestSupport.waitFor(() -> org().getAsJsonArray("studentFees").size() == 2);

        // The device is turned while the screen loads: the new screen loads again.
        ActivityController<AnotherActivity> turned = Robolectric.buildActivity(AnotherActivity.class, screen("studentFee")).setup();
        // recreate() stands for the device turning; the new instance must load again and show the
        // saved 900 and position 2.
        AnotherActivity again = turned.recreate().get();
        TestSupport.waitFor(() -> rows(again, R.id.ll_fee_payment_student_fee_list) == 2);
        assertEquals("900", amountField(again, 0).getText().toString());
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_fee_payment_account_list)).getSelectedItemPosition());

        AnotherActivity pay = start(AnotherActivity.class, screen("feePayment"));
        TestSupport.waitFor(() -> rows(pay, R.id.ll_fee_payment_student_fee_list) > 0);
        ((FeePaymentFragment) pay.getFragmentManager().findFragmentByTag("feePayment")).myDateListener.onDateSet(null, 2026, 5, 1);
        TestSupport.waitFor(() -> rows(pay, R.id.ll_fee_payment_student_fee_list) == 4);
        // The payment screen's dues use the saved amounts: 900 for the fee and 800 for transport
        // in rows 2 and 3.
        assertEquals("900", amountField(pay, 2).getText().toString());
        assertEquals("800", amountField(pay, 3).getText().toString());
    }

    @Test
    public void receiptsListThePaidTransactionsAndOpenOne() {
        FeeConfirmationActivity c = start(FeeConfirmationActivity.class, openFirstReceipt(fromHome("admin", "admin123", R.id.btn_fee_receipts)));
        // The opened receipt is read-only: three rows totalling 6500, its transaction id TR1 in
        // the details and no pay button.
        assertEquals(3, rows(c, R.id.ll_fee_confirmation_list));
        assertEquals("6500.0", text(c, R.id.tv_fee_confirmation_total));
        assertTrue(text(c, R.id.tv_fee_confirmation_details).contains("TR1"));
        assertEquals(View.GONE, c.findViewById(R.id.btn_fee_confirmation_pay).getVisibility());

        // A parent without stored student data opens their receipt too.
        Intent parentReceipts = fromHome("parent1", "parent123", R.id.btn_fee_receipts);
        // Clears the stored student data after the parent's home screen has started, before their
        // receipt list loads.
        in.selvenex.school.Prefs.with(c).getSharedPreferences().edit().putString("StudentData", "").commit();
        // The receipt intent still carries the registered student with admission id A1.
        assertEquals("A1", ((RegisteredStudent) openFirstReceipt(parentReceipts).getSerializableExtra("registerStudentObj")).getAdmissionId());
    }

    /** Waits for the one receipt, taps it and returns the read-only receipt screen it opens. */
    private Intent openFirstReceipt(Intent receipts) {
        FeeReceiptActivity r = start(FeeReceiptActivity.class, receipts);
        RecyclerView list = r.findViewById(R.id.rv_fee_receipt_list);
        // The list must hold exactly one receipt before it is tapped.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The list is measured and laid out by hand so it has a child view to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that getNextStartedActivity
        // consumed.
        TestSupport.waitFor(() -> (next[0] = shadowOf(r).getNextStartedActivity()) != null);
        // isNotPaid defaults to true here, so the receipt screen must be opened with it explicitly
        // false.
        assertFalse(next[0].getBooleanExtra("isNotPaid", true));
        return next[0];
    }

    @Test
    public void setsClassAndTransportFeesAndOpensAccounts() {
        signIn("admin", "admin123");
        AnotherActivity a = start(AnotherActivity.class, screen("addClassFee"));
        // Three setup rows are shown before a class is chosen.
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_setup_list) == 3);
        ((Spinner) a.findViewById(R.id.sp_fee_setup_class)).setSelection(1);
        TestSupport.waitFor(() -> setupField(a, 0, R.id.et_item_fee_setup_amount).getText().toString().equals("1200"));
        setupField(a, 0, R.id.et_item_fee_setup_amount).setText("1300");
        setupField(a, 2, R.id.et_item_fee_setup_amount).setText("250");
        a.findViewById(R.id.btn_fee_setup_save).performClick();
        // A row with an amount but no name is refused with field_required on its name.
        assertEquals(a.getString(R.string.field_required), setupField(a, 2, R.id.et_item_fee_setup_name).getError().toString());
        setupField(a, 2, R.id.et_item_fee_setup_name).setText("Exam Fee");
        ((Spinner) ((View) setupField(a, 2, R.id.et_item_fee_setup_name).getParent()).findViewById(R.id.sp_item_fee_setup_frequency)).setSelection(1);
        a.findViewById(R.id.btn_fee_setup_save).performClick();
        // After saving, a fourth row appears; the server stores the new fee at index 4 with its
        // generated id and the edited amount at index 2.
        TestSupport.waitFor(() -> rows(a, R.id.ll_fee_setup_list) == 4);
        assertEquals("{\"FeeId\":\"F100\",\"Session\":\"2026-2027\",\"ClassId\":\"C2\",\"FeeTypeName\":\"Exam Fee\",\"Frequency\":\"Session\",\"Amount\":\"250\"}",
                org().getAsJsonArray("classFees").get(4).toString());
        assertEquals("1300", org().getAsJsonArray("classFees").get(2).getAsJsonObject().get("Amount").getAsString());

        AnotherActivity t = start(AnotherActivity.class, screen("addTransportFee"));
        TestSupport.waitFor(() -> rows(t, R.id.ll_fee_setup_list) == 3);
        // Row 2 of the transport setup is filled with a distance and an amount and is stored as
        // the third transport fee.
        setupField(t, 2, R.id.et_item_fee_setup_name).setText("10-15 KM");
        setupField(t, 2, R.id.et_item_fee_setup_amount).setText("1000");
        t.findViewById(R.id.btn_fee_setup_save).performClick();
        TestSupport.waitFor(() -> rows(t, R.id.ll_fee_setup_list) == 4);
        assertEquals("10-15 KM", org().getAsJsonArray("transportFees").get(2).getAsJsonObject().get("DistanceKM").getAsString());

        AnotherActivity account = start(AnotherActivity.class, screen("feeAccount"));
        // The feeAccount id does not host a fee screen; it starts AccountActivity.
        assertEquals(AccountActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feeSetupNeedsItsPermissionAndAClosedSchoolEndsTheSession() {
        signIn("staff1", "staff123");
        // Without the class-fee permission the screen finishes at once and shows a toast naming
        // it.
        AnotherActivity a = start(AnotherActivity.class, screen("addClassFee"));
        assertTrue(a.isFinishing());
        assertEquals("Permission not available : CLASS FEE !", ShadowToast.getTextOfLatestToast());

        // With the organisation name switched, opening the payment screen leads to an alert;
        // waitForAlert skips the loading ProgressDialog.
        in.selvenex.school.Prefs.with(a).getSharedPreferences().edit().putString("organization_name", "closedschool").commit();
        start(AnotherActivity.class, screen("feePayment"));
        TestSupport.waitForAlert();
    }
}
