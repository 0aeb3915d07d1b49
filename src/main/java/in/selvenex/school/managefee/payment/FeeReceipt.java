package in.selvenex.school.managefee.payment;

import java.io.Serializable;

/**
 * One paid transaction of a student, a row of the "paidFeeReciept" list in the FeesPayment.php
 * answer. No caller reads a response through this class, so it has no result wrapper.
 */
public class FeeReceipt implements Serializable {

    // TransactionId is the key the app sends back to FeesPayment.php (action=reciept); the others
    // follow the server rows' PascalCase (chosen, not given).
    private String TransactionId;
    private String TransactionDate;
    private String AmountPaid;

    public String getTransactionId() {
        return TransactionId;
    }

    public String getTransactionDate() {
        return TransactionDate;
    }

    public String getAmountPaid() {
        return AmountPaid;
    }
}
