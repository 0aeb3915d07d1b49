/*
 * Shows a student's fee lines with their total, either for confirming a payment or as a paid
 * receipt. onCreate reads the Intent extras and keeps the lines it shows in payList. In payment
 * mode it wires the pay button to pay(), which posts exactly those lines once and, on success,
 * turns the same screen into the receipt of the new transaction. Server codes 503 and 511 raise a
 * single session alert, 502 shows a maintenance note, and anything else shows the server's
 * message.
 */
package in.selvenex.school.managefee.payment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.models.RegisteredStudent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a fee payment ("isNotPaid" true: the "Due" fees of "feeList" with the amounts being
 * paid, "date", "accountObj", "registerStudentObj") and posts it to FeesPayment.php
 * (action=payment); the answer's transaction is then shown as the receipt. With "isNotPaid" false
 * it only shows the paid receipt "transactionId".
 */
public class FeeConfirmationActivity extends AppCompatActivity {

    private SharedPreferences sp;
    private ProgressDialog progressbar;
    private LinearLayout snackbar;
    private TextView tv_details;
    private Button btn_pay;
    /**
     * Set after the first 503 or 511 alert, so repeated answers do not stack dialogs.
     */
    private boolean logoutAlert;
    private String date;
    private RegisteredStudent student;
    private FeeAccount account;
    /**
     * Filled once in onCreate with the rows shown. In payment mode these are exactly the fees
     * pay() sends.
     */
    private final ArrayList<Fees> payList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_confirmation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Config.getAppColor(this, true)));
        sp = Prefs.with(this).getSharedPreferences();
        progressbar = new ProgressDialog(this);
        // The dialog cannot be dismissed, so the user waits for the answer and cannot leave while
        // the payment is in flight.
        progressbar.setCancelable(false);
        progressbar.setMessage(getString(R.string.please_wait));
        snackbar = findViewById(R.id.ll_fee_confirmation);
        tv_details = findViewById(R.id.tv_fee_confirmation_details);
        btn_pay = findViewById(R.id.btn_fee_confirmation_pay);

        // Defaults to false, so without this extra the screen opens in receipt mode.
        boolean isNotPaid = getIntent().getBooleanExtra("isNotPaid", false);
        // Iterated below without a null check, so this extra is required in both modes.
        ArrayList<Fees> feeList = (ArrayList<Fees>) getIntent().getSerializableExtra("feeList");
        date = getIntent().getStringExtra("date");
        // Read for the header in both modes, so this extra is required in both modes too.
        student = (RegisteredStudent) getIntent().getSerializableExtra("registerStudentObj");
        account = (FeeAccount) getIntent().getSerializableExtra("accountObj");
        ((TextView) findViewById(R.id.tv_fee_confirmation_student))
                .setText(student.getStudentName() + " (" + student.getAdmissionNo() + ")");

        LinearLayout ll_list = findViewById(R.id.ll_fee_confirmation_list);
        double total = 0;
        for (Fees fee : feeList) {
            // In payment mode AmountBalance holds the amount being paid. A receipt line built by
            // Fees' constructor holds the amount paid there.
            double amount = amount(fee.getAmountBalance());
            // Paying: only the due fees with an amount; a receipt's lines are all paid.
            if (isNotPaid && (!fee.getFeeStatus().equalsIgnoreCase("Due") || amount <= 0)) {
                // Example: rows Due "500", Due "0" and Paid "300" keep only the first when paying
                // (total 500.0). As a receipt all three are kept (total 800.0).
                continue;
            }
            payList.add(fee);
            total += amount;
            View row = getLayoutInflater().inflate(R.layout.item_fee_confirmation, ll_list, false);
            ((TextView) row.findViewById(R.id.tv_item_fee_confirmation_name))
                    .setText(fee.getFeeTypeName() + "\n" + fee.getMonthYear());
            ((TextView) row.findViewById(R.id.tv_item_fee_confirmation_amount)).setText(fee.getAmountBalance());
            ll_list.addView(row);
        }
        ((TextView) findViewById(R.id.tv_fee_confirmation_total)).setText(String.valueOf(total));

        // The account extra is read only in this branch, so a receipt needs no account.
        if (isNotPaid) {
            setTitle(R.string.fee_confirm_payment);
            tv_details.setText(getString(R.string.fee_label_date) + " : " + date + "\n"
                    + getString(R.string.fee_label_account) + " : " + account.getAccountName());
            btn_pay.setBackgroundColor(Config.getAppColor(this, false));
            btn_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay();
                }
            });
        } else {
            // In receipt mode the "date" extra is shown as the transaction date.
            showReceipt(getIntent().getStringExtra("transactionId"), date);
        }
    }

    /**
     * Null or blank text counts as 0. Otherwise the trimmed text is parsed, so " 250 " gives
     * 250.0, and non-numeric text throws NumberFormatException.
     */
    private static double amount(String text) {
        return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim());
    }

    /**
     * Shared by receipt mode and a successful payment. Hiding the pay button stops the same lines
     * from being posted again from this screen.
     */
    private void showReceipt(String transactionId, String transactionDate) {
        setTitle(R.string.fee_receipt);
        btn_pay.setVisibility(View.GONE);
        tv_details.setText(getString(R.string.fee_transaction_id) + " : " + transactionId + "\n"
                + getString(R.string.fee_label_date) + " : " + transactionDate);
    }

    private void pay() {
        JSONObject param = new JSONObject();
        try {
            JSONArray fees = new JSONArray();
            for (Fees fee : payList) {
                // Amount is the AmountBalance, i.e. the amount being paid for that FeeId and
                // month.
                fees.put(new JSONObject().put("FeeId", fee.getFeeId()).put("MonthYear", fee.getMonthYear())
                        .put("Amount", fee.getAmountBalance()));
            }
            param.put("admissionId", student.getAdmissionId());
            param.put("session", sp.getString("session", ""));
            param.put("AccountName", account.getAccountName());
            param.put("date", date);
            param.put("fees", fees);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base URL comes from the stored HostName and applicationVersionName. If either is
        // missing, the text "Not Found" ends up inside the URL.
        String url = sp.getString("HostName", "Not Found") + sp.getString("applicationVersionName", "Not Found")
                + "FeesPayment.php?databaseName=" + sp.getString("organization_name", "") + "&action=payment";
        Log.e("feePaymentUrl", url);
        progressbar.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        DbHandler.longInfo(jsonObj.toString());
                        progressbar.cancel();
                        // Both 200 and 201 count as success.
                        if (jsonObj.optInt("code") == 200 || jsonObj.optInt("code") == 201) {
                            JSONObject result = jsonObj.optJSONObject("result");
                            // The screen switches in place to the receipt, using the TransactionId
                            // and TransactionDate from the server.
                            showReceipt(result.optString("TransactionId"), result.optString("TransactionDate"));
                            Config.responseSnackBarHandler(jsonObj.optString("message"), snackbar,
                                    getResources().getColor(android.R.color.holo_green_dark));
                        } else if (jsonObj.optString("code").equalsIgnoreCase("503") || jsonObj.optString("code").equalsIgnoreCase("511")) {
                            // Only the first 503 or 511 answer raises an alert, and none appears
                            // once the activity is finishing.
                            if (!logoutAlert & !isFinishing()) {
                                Config.responseVolleyHandlerAlert(FeeConfirmationActivity.this, "" + jsonObj.optInt("code"),
                                        jsonObj.optString("message"));
                                logoutAlert = true;
                            }
                        } else if (jsonObj.optString("code").equalsIgnoreCase("502")) {
                            // Code 502 shows a fixed maintenance message instead of the server's
                            // text.
                            Config.responseSnackBarHandler(getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min), snackbar);
                        } else {
                            Config.responseSnackBarHandler(jsonObj.optString("message"), snackbar);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressbar.cancel();
                Config.responseVolleyErrorHandler(FeeConfirmationActivity.this, error, snackbar);
            }
        });
        // Zero retries, so Volley sends the payment POST once and never resends it on its own.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged "feeConfirmation"; this activity itself never cancels it.
        AppRequestQueueController.getInstance(this).addToRequestQueue(request, "feeConfirmation");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Replaces the default closing animation, as in AnotherActivity.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out);
        return true;
    }
}
