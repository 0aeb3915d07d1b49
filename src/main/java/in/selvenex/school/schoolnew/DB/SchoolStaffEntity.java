package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A staff member. UserTypeValue is the staff member's user type, e.g. "TEACHER" or "ADMIN". */
@Entity
public class SchoolStaffEntity {
    @PrimaryKey
    @NonNull
    public String StaffId = "";
    public String StaffName;
    public String UserTypeValue;
    public String StaffProfileImage;
}
