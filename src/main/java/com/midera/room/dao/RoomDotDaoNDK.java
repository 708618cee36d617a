/*
 * Data access for table smartPenOriginalDotNDK: insert, delete and update one RoomDotNDK, with the
 * last two matched by id. It can also remove all rows, or read every row or a limit/offset page.
 */
package com.midera.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.midera.room.RoomDotNDK;

import java.util.List;

@Dao
public interface RoomDotDaoNDK {
    @Insert()
    void addDot(RoomDotNDK roomDotNDK);
    @Delete
    void deleteDot(RoomDotNDK roomDotNDK);
    @Update
    void updateDot(RoomDotNDK roomDotNDK);
    //删除全部
    @Query("DELETE FROM smartPenOriginalDotNDK")
    void deleteAllDot();
    @Query("SELECT * FROM smartPenOriginalDotNDK LIMIT :limit OFFSET :offset")
    List<RoomDotNDK> getDots(int limit, int offset);
    @Query("SELECT * FROM smartPenOriginalDotNDK")
    List<RoomDotNDK> getDots();
}
