package in.selvenex.school.schoolnew.DB;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A user of type UserTypeValue may send messages to users of type ToUserType (e.g. "STAFF" ->
 * "STUDENT"). A pair that is not stored is not allowed.
 */
@Entity(primaryKeys = {"UserTypeValue", "ToUserType"})
public class CommunicationPermissionsEntity {
    @NonNull
    public String UserTypeValue = "";
    @NonNull
    public String ToUserType = "";
}
