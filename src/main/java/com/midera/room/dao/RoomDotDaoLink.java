/*
 * Data access for table smartPenOriginalDotLink. Delete and update find the row by the entity's
 * id; deleteAllDot empties the table; getDots returns every row or a page of at most limit rows
 * after skipping offset.
 */
package com.midera.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.midera.room.RoomDotLink;

import java.util.List;

@Dao
public interface RoomDotDaoLink {
    @Insert()
    void addDot(RoomDotLink roomDotLink);
    @Delete
    void deleteDot(RoomDotLink roomDotLink);
    @Update
    void updateDot(RoomDotLink roomDotLink);
    //删除全部
    @Query("DELETE FROM smartPenOriginalDotLink")
    void deleteAllDot();
    @Query("SELECT * FROM smartPenOriginalDotLink LIMIT :limit OFFSET :offset")
    List<RoomDotLink> getDots(int limit, int offset);
    @Query("SELECT * FROM smartPenOriginalDotLink")
    List<RoomDotLink> getDots();
}
