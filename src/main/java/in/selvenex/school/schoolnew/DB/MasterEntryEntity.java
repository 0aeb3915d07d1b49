package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A value of a named list, e.g. MasterEntryName "AccountType", MasterEntryValue "Bank". */
@Entity
public class MasterEntryEntity {
    @PrimaryKey
    @NonNull
    public String MasterEntryId = "";
    public String MasterEntryName;
    public String MasterEntryValue;
}
