package in.selvenex.school.managefee.payment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One fee row, and also the Gson wrapper of the FeesPayment.php and UpdateFees.php GET answers:
 * {"code":200,"result":{"fees":[...],"transportfees":[...],"paidFeeReciept":[...]}}.
 * Passed to FeeConfirmationActivity as the "feeList" extra.
 */
public class Fees implements Serializable {

    // Response wrapper keys, named after the callers' getters.
    private Fees result;
    private ArrayList<Fees> fees;
    private ArrayList<Fees> transportfees;
    private ArrayList<FeeReceipt> paidFeeReciept;

    // Row keys. FeeId, StudentFeeAmount and Assign are the keys the app posts to UpdateFees.php;
    // the others follow the same PascalCase that the server's rows use (chosen, not given).
    private String FeeId;
    private String StudentFeeAmount;
    private String Assign;
    private String FeeTypeName;
    private String FeeTypeFrequency;
    private String Frequency;
    private String MonthYear;
    private String FeeStatus;
    // For a "Due" fee: the balance left, overwritten with the amount being paid as the user
    // edits it. For a receipt line made by the constructor below: the amount paid.
    private String AmountBalance;
    private String ActualAmount;
    private String DistanceKM;

    // Gson builds rows and wrappers through this one.
    private Fees() {
    }

    /**
     * A receipt line: name, amount paid and month of a fee already paid (FeeStatus "Paid"), or a
     * due one when isPaid is false.
     */
    public Fees(String feeTypeName, String amount, String monthYear, boolean isPaid) {
        FeeTypeName = feeTypeName;
        AmountBalance = amount;
        MonthYear = monthYear;
        FeeStatus = isPaid ? "Paid" : "Due";
    }

    public Fees getResult() {
        return result;
    }

    public ArrayList<Fees> getFees() {
        return fees;
    }

    public ArrayList<Fees> getTransportfees() {
        return transportfees;
    }

    public ArrayList<FeeReceipt> getPaidFeeReciept() {
        return paidFeeReciept;
    }

    public String getFeeId() {
        return FeeId;
    }

    public String getStudentFeeAmount() {
        return StudentFeeAmount;
    }

    public void setStudentFeeAmount(String studentFeeAmount) {
        StudentFeeAmount = studentFeeAmount;
    }

    public String getAssign() {
        return Assign;
    }

    public String getFeeTypeName() {
        return FeeTypeName;
    }

    public String getFeeTypeFrequency() {
        return FeeTypeFrequency;
    }

    public String getFrequency() {
        return Frequency;
    }

    public String getMonthYear() {
        return MonthYear;
    }

    public String getFeeStatus() {
        return FeeStatus;
    }

    public String getAmountBalance() {
        return AmountBalance;
    }

    public void setAmountBalance(String amountBalance) {
        AmountBalance = amountBalance;
    }

    public String getActualAmount() {
        return ActualAmount;
    }

    public String getDistanceKM() {
        return DistanceKM;
    }
}
