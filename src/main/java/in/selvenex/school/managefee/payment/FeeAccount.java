package in.selvenex.school.managefee.payment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A fee account (where a payment is credited), and also the Gson wrapper of the
 * ManageAccount.php GET answer: {"code":200,"result":[{"AccountName":...},...]}.
 * Passed to FeeConfirmationActivity as the "accountObj" extra.
 */
public class FeeAccount implements Serializable {

    private ArrayList<FeeAccount> result;

    // Same keys as the server's account rows (AccountActivity reads AccountName, OpeningBalance,
    // AccountBalance from the same store).
    private String AccountName;
    private String AccountBalance;
    private String OpeningBalance;

    public ArrayList<FeeAccount> getResult() {
        return result;
    }

    public String getAccountName() {
        return AccountName;
    }

    public String getAccountBalance() {
        return AccountBalance;
    }

    public String getOpeningBalance() {
        return OpeningBalance;
    }
}
