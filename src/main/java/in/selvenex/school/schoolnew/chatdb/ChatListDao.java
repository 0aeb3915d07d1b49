/*
 * Room queries behind the recent-chat list. Insert replaces any row with the same withId and
 * withType, so each conversation keeps one row, and deleteAll empties the table.
 */
package in.selvenex.school.schoolnew.chatdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatListDao {
    /** Conversations, newest message first. */
    @Query("SELECT * FROM ChatListEntity ORDER BY time DESC")
    LiveData<List<ChatListEntity>> getRecentChat();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertChatList(ChatListEntity chat);

    @Query("DELETE FROM ChatListEntity")
    void deleteAll();
}
