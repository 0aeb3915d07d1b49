package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The signed-in staff member. The table holds at most one row. */
@Entity
public class SignedInStaffInformationEntity {
    @PrimaryKey
    @NonNull
    public String StaffId = "";
    public String StaffName;
    public String UserTypeValue;
}
