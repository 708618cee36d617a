/*
 * Room database for RoomDotLink rows, kept in its own file OriginalDotDataLink at version 1 and
 * separate from the RoomDot and NDK databases. getInstance builds it once and returns the same
 * object afterwards.
 */
package com.midera.room.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.midera.room.RoomDotLink;
import com.midera.room.dao.RoomDotDaoLink;

@Database(entities = {RoomDotLink.class}, version = 1, exportSchema = false)
public abstract class OriginalDotDataLink extends RoomDatabase {
    private static volatile OriginalDotDataLink instance;

    public abstract RoomDotDaoLink roomDotDao();

    public static OriginalDotDataLink getInstance(Context context) {
        // The unlocked null check keeps later calls lock-free; the second check inside the lock
        // stops two racing callers from both building it.
        if (instance == null) {
            synchronized (OriginalDotDataLink.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), OriginalDotDataLink.class, "OriginalDotDataLink").build();
                }
            }
        }
        return instance;
    }
}
