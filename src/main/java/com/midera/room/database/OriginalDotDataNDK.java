/*
 * Room database for RoomDotNDK rows in the file OriginalDotDataNDK at version 1. Like the other
 * two, it is a singleton built on first use through getInstance.
 */
package com.midera.room.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.midera.room.RoomDotNDK;
import com.midera.room.dao.RoomDotDaoNDK;

@Database(entities = {RoomDotNDK.class}, version = 1, exportSchema = false)
public abstract class OriginalDotDataNDK extends RoomDatabase {
    private static volatile OriginalDotDataNDK instance;

    public abstract RoomDotDaoNDK roomDotDao();

    public static OriginalDotDataNDK getInstance(Context context) {
        if (instance == null) {
            synchronized (OriginalDotDataNDK.class) {
                if (instance == null) {
                    // The application context is used so a screen passing itself is not held by
                    // the singleton.
                    instance = Room.databaseBuilder(context.getApplicationContext(), OriginalDotDataNDK.class, "OriginalDotDataNDK").build();
                }
            }
        }
        return instance;
    }
}
