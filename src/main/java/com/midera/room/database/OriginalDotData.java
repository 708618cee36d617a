/*
 * Process-wide Room database in the file OriginalDotData, holding one RoomDot table at schema
 * version 1 and built on the first getInstance call.
 */
package com.midera.room.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.midera.room.RoomDot;
import com.midera.room.dao.RoomDotDao;

@Database(entities = {RoomDot.class}, version = 1, exportSchema = false)
public abstract class OriginalDotData extends RoomDatabase {
    private static volatile OriginalDotData instance;

    public abstract RoomDotDao roomDotDao();

    public static OriginalDotData getInstance(Context context) {
        // The double check on the volatile field means only one build happens, and the application
        // context keeps no activity alive.
        if (instance == null) {
            synchronized (OriginalDotData.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), OriginalDotData.class, "OriginalDotData").build();
                }
            }
        }
        return instance;
    }
}
