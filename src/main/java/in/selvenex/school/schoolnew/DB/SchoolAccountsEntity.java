package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A finance account. AccountType is the MasterEntryId of the account type, accountTypeName its
 * MasterEntryValue. AccountDate is dd-MM-yyyy.
 */
@Entity
public class SchoolAccountsEntity {
    @PrimaryKey
    @NonNull
    public String AccountId = "";
    public String AccountName;
    public String AccountType;
    public String accountTypeName;
    public String OpeningBalance;
    public String AccountBalance;
    public String AccountDate;
    public String AccountStatus;
}
