/*
 * Room data access for table smartPenOriginalDot. It inserts, deletes or updates one entity, with
 * delete and update matched by id, removes all rows, and reads either every row or a LIMIT/OFFSET
 * page.
 */
package com.midera.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.midera.room.RoomDot;

import java.util.List;

@Dao
public interface RoomDotDao {
    @Insert()
    void addDot(RoomDot roomDot);
    @Delete
    void deleteDot(RoomDot roomDot);
    @Update
    void updateDot(RoomDot roomDot);
    //删除全部
    @Query("DELETE FROM smartPenOriginalDot")
    void deleteAllDot();
    @Query("SELECT * FROM smartPenOriginalDot LIMIT :limit OFFSET :offset")
    List<RoomDot> getDots(int limit, int offset);
    @Query("SELECT * FROM smartPenOriginalDot")
    List<RoomDot> getDots();
}
