/*
 * Saves game periods in one SQLite table of start and end times and loads them back. loadAll
 * returns a Stack of GamePeriod objects. insert, update and delete work on a row id and report
 * failure as -1 or 0 instead of throwing. The SQLiteOpenHelper opens the database the first time
 * one of these calls needs it.
 */
package com.ss.union.gamecommon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.union.gamecommon.db.model.GamePeriod;
import com.ss.union.gamecommon.util.Logger;

import java.util.Stack;

/**
 * 游戏区段的数据库存储
 */
public class GamePeriodStore {

    private static final String TAG = "GamePeriodStore";
    private static final String DB_NAME = "game_period.db";
    /**
     * Raising this value runs onUpgrade, whose body is empty, so a schema change also needs code
     * there.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "game_period";
    private static final String COL_ID = "id";
    private static final String COL_START = "start_time";
    private static final String COL_END = "end_time";

    private final SQLiteOpenHelper helper;

    public GamePeriodStore(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The row id comes from AUTOINCREMENT, and the times are stored as INTEGER longs.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_START + " INTEGER, " + COL_END + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Rows are pushed latest first, so the earliest period is on top. Every loaded period is
     * paused, since the process that recorded it has ended.
     */
    public Stack<GamePeriod> loadAll() {
        Stack<GamePeriod> periods = new Stack<GamePeriod>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Sorted by start time, newest first. The push loop turns this into a stack with the
            // oldest period on top.
            cursor = db.query(TABLE, new String[]{COL_ID, COL_START, COL_END}, null, null, null, null, COL_START + " DESC");
            while (cursor.moveToNext()) {
                // The indexes 0, 1 and 2 follow the order of the columns in the projection above.
                GamePeriod period = new GamePeriod(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2));
                period.paused = true;
                periods.push(period);
            }
        } catch (Exception e) {
            Logger.w(TAG, "loadAll failed: " + e);
            // On any failure the periods read so far are dropped, so the caller gets either every
            // row or none.
            periods.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return periods;
    }

    /**
     * @return the new row id, -1 on failure
     */
    public long insert(long startTime, long endTime) {
        try {
            ContentValues values = new ContentValues();
            values.put(COL_START, startTime);
            values.put(COL_END, endTime);
            // SQLiteDatabase.insert itself returns -1 on failure as well, so -1 is the only
            // failure value callers need to check.
            return helper.getWritableDatabase().insert(TABLE, null, values);
        } catch (Exception e) {
            Logger.w(TAG, "insert failed: " + e);
            return -1;
        }
    }

    /**
     * @return the number of rows changed
     */
    public int update(long id, long startTime, long endTime) {
        try {
            ContentValues values = new ContentValues();
            values.put(COL_START, startTime);
            values.put(COL_END, endTime);
            // The row is matched by id; an id that is not in the table changes nothing and returns
            // 0.
            return helper.getWritableDatabase().update(TABLE, values, COL_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Logger.w(TAG, "update failed: " + e);
            return 0;
        }
    }

    /**
     * @return the number of rows deleted
     */
    public int delete(long id) {
        try {
            return helper.getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Logger.w(TAG, "delete failed: " + e);
            return 0;
        }
    }
}
