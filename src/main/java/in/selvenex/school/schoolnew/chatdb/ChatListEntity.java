package in.selvenex.school.schoolnew.chatdb;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * One conversation in the recent-chat list. "with" is the other side's id (SectionId, StaffId or
 * AdmissionId), withType is "section", "staff" or "student", name is what the list shows, time
 * is the last message's time in milliseconds since the epoch.
 */
@Entity(primaryKeys = {"withId", "withType"})
public class ChatListEntity {
    @ColumnInfo(name = "withId")
    @NonNull
    public String with = "";
    @NonNull
    public String withType = "";
    public String name;
    public String lastMessage;
    public long time;
}
