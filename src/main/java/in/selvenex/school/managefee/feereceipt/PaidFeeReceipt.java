package in.selvenex.school.managefee.feereceipt;

import java.util.ArrayList;

/**
 * One fee line of a paid transaction, and also the Gson wrapper of the FeesPayment.php
 * action=reciept answer: {"code":200,"result":{"feePaidDetails":[{"FeeName":...,
 * "AmountPaid":...,"MonthYear":...},...]}}.
 */
public class PaidFeeReceipt {

    // Response wrapper keys, named after the callers' getters.
    private PaidFeeReceipt result;
    private ArrayList<PaidFeeReceipt> feePaidDetails;

    // Row keys; FeeName and AmountPaid are read as fields by FeeReceiptActivity, MonthYear
    // follows their PascalCase (chosen).
    public String FeeName;
    public String AmountPaid;
    private String MonthYear;

    public PaidFeeReceipt getResult() {
        return result;
    }

    public ArrayList<PaidFeeReceipt> getFeePaidDetails() {
        return feePaidDetails;
    }

    public String getMonthYear() {
        return MonthYear;
    }
}
