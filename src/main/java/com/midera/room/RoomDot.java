/*
 * Room entity for table smartPenOriginalDot: one dot record with a database-assigned id, a text
 * payload and an int dotError that defaults to 0.
 */
package com.midera.room;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "smartPenOriginalDot")
public class RoomDot {
    @PrimaryKey(autoGenerate = true)
    public long id;
    //笔迹信息
    public String dotInformation;
    //点错误
    public int dotError = 0;

    // 添加有参构造函数
    public RoomDot(long id, String dotInformation, int dotError) {
        this.id = id;
        this.dotInformation = dotInformation;
        this.dotError = dotError;
    }

    /**
     * Room uses the three-argument constructor when reading rows. This one leaves id at 0, so an
     * insert gets a fresh id.
     */
    @Ignore
    public RoomDot(String dotInformation, int dotError) {
        this.dotInformation = dotInformation;
        this.dotError = dotError;
    }

    @Override
    public String toString() {
        return "RoomDot{" +
                "dotInformation='" + dotInformation + '\'' +
                '}';
    }
}
