/*
 * Drives the play-time recorder through real activity lifecycles and through direct
 * GamePeriodManager calls, then reads the SQLite file game_period.db to check what was stored. The
 * SDK's singletons and the recorder thread outlive each test, so setUp resets the SDK and tearDown
 * stops the recorder and puts back the default time zone. Private fields (lastUploadTime,
 * runningPeriods, the recorder's instance) are reached by reflection to shift time without
 * waiting. The rows helper reopens the database on every call, so each check sees what the
 * recorder has committed so far.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ss.union.TestSdk;
import com.ss.union.example.ExampleGameActivity;
import com.ss.union.gamecommon.db.model.GamePeriod;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The play-time recorder, its periods in SQLite and the SDKPlay_time event. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTest {

    /**
     * One day in milliseconds. The time-of-day and zone-offset arithmetic in setUp depends on this
     * unit.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Robolectric's application for this test, used for shared preferences and for the database
     * path.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone in place before setUp, kept so tearDown can restore it for later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        // Clears the SDK's state left by an earlier test before the default zone is replaced.
        TestSdk.reset();
        // a zone in which it is about noon, so no run crosses midnight by chance
        zone = TimeZone.getDefault();
        // Milliseconds since midnight UTC, because currentTimeMillis counts from the UTC epoch.
        long timeOfDay = System.currentTimeMillis() % DAY;
        // The offset that turns this UTC time into local noon. At 15:00 UTC it is 12:00 minus
        // 15:00, so -3 hours, and local time becomes 15:00 - 3h = 12:00.
        long offset = DAY / 2 - timeOfDay;
        // SimpleTimeZone takes an int raw offset, and half a day in milliseconds fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "noon"));
    }

    @After
    public void tearDown() throws Exception {
        // The recorder runs on its own thread, which must end before the next test resets the SDK
        // it uses.
        stopRecorder();
        TimeZone.setDefault(zone);
    }

    @Test
    public void theRecorderStoresPeriodsRestoresThemPausedAndReportsPlayTime() throws Exception {
        // Sets the config answer so that init turns the recorder on; the flag only takes effect on
        // a later init.
        TestSdk.standin("config", "play_recorder=1");
        TestSdk.init();
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // The flag lands in app_setting asynchronously, so restart must not be called until it is
        // there.
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getSharedPreferences("app_setting", Context.MODE_PRIVATE).getBoolean("open_game_play_recorder", false);
            }
        });

        // the next init starts the recorder; playing, then going to the background, is one stored period
        restart();
        // The setup of a fresh activity counts as the game coming to the foreground and opens a
        // period.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Gives the period a length above zero before the pause.
        Thread.sleep(200);
        // Taken before pause, so the stored end_time must be at least this value.
        final long paused = System.currentTimeMillis();
        game.pause().stop();
        // Storing happens off the main thread, hence the poll rather than an immediate read.
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<long[]> rows = rows();
                return rows.size() == 1 && rows.get(0)[2] >= paused;
            }
        });

        // two minutes later the game starts again: the restored period stays closed, a new one opens
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("game_period.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Moves the stored period two minutes into the past. The next start is then a new period,
        // not a quick return that would extend this one.
        db.execSQL("UPDATE game_period SET start_time = start_time - ?, end_time = end_time - ?", new Object[]{120000L, 120000L});
        db.close();
        // Snapshot of {id, start, end}, used later to prove the restored period was not reopened
        // and to predict the reported duration.
        final long[] before = rows().get(0);
        restart();
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows().size() == 2;
            }
        });
        // The oldest row's end time is unchanged, so the restore left the period closed and did
        // not stretch it to the new start.
        assertEquals(before[2], rows().get(0)[2]);

        // a minute after the last upload, the next play tick sends the durations to SessionStore
        Field lastUpload = GamePeriodManager.class.getDeclaredField("lastUploadTime");
        lastUpload.setAccessible(true);
        // Pretends the last upload was 61 s ago, just past the one-minute interval, so the next
        // tick sends at once.
        lastUpload.setLong(GamePeriodManager.getInstance(), System.currentTimeMillis() - 61000);
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // lastEvent comes from another test class and gives the newest event that was
                // logged.
                return "game_play_time".equals(GameSdkInitTest.lastEvent().getString("tag"));
            }
        });
        JSONObject event = GameSdkInitTest.lastEvent();
        assertEquals("SDKPlay_time", event.getString("category"));
        JSONObject playTime = event.getJSONObject("ext_json").getJSONObject("sdk_play_time");
        // Key 1_1 carries exactly the first stored period's end minus start, with the two-minute
        // shift cancelling out.
        assertEquals(before[2] - before[1], playTime.getLong("1_1"));
        // Key 1_2 is the period still running, so only a lower bound can be asserted.
        assertTrue(playTime.getLong("1_2") >= 0);
        // all must equal the sum of the two period keys.
        assertEquals(playTime.getLong("1_1") + playTime.getLong("1_2"), playTime.getLong("all"));
    }

    @Test
    public void aPauseIsStoredInTheDatabase() throws Exception {
        GamePeriodManager manager = GamePeriodManager.getInstance();
        // Without init the manager has no context and no database to write to.
        manager.init(app);
        // false opens a period and true closes it; the tests below rely on that pairing.
        manager.recordGamePeriod(false);
        Thread.sleep(50);
        manager.recordGamePeriod(true);

        long[] row = rows().get(0);
        // The duration in toJson is the stored end minus start, so the JSON and the row must
        // agree.
        assertEquals(new JSONObject(manager.toJson()).getLong("1_1"), row[2] - row[1]);
        assertTrue(row[2] > row[1]);
    }

    @Test
    public void aQuickReturnRunsThePeriodOnToTheNextPause() throws Exception {
        GamePeriodManager manager = GamePeriodManager.getInstance();
        manager.init(app);
        manager.recordGamePeriod(false);
        // Resuming right after this pause takes up the same period again instead of writing a
        // second row.
        manager.recordGamePeriod(true);
        manager.recordGamePeriod(false);
        Thread.sleep(50);
        long paused = System.currentTimeMillis();
        manager.recordGamePeriod(true);

        List<long[]> rows = rows();
        // One row after two pause/resume pairs shows the quick return merged them.
        assertEquals(1, rows.size());
        // The merged row ends at the second pause, not at the first.
        assertTrue(rows.get(0)[2] >= paused);
    }

    @Test
    public void aPauseAfterMidnightKeepsTodaysSegment() throws Exception {
        GamePeriodManager manager = GamePeriodManager.getInstance();
        manager.init(app);
        manager.recordGamePeriod(false);
        // the running period began yesterday at 23:50
        Field running = GamePeriodManager.class.getDeclaredField("runningPeriods");
        running.setAccessible(true);
        GamePeriod period = ((Stack<GamePeriod>) running.get(manager)).peek();
        // Local midnight in the noon zone set in setUp, so "now" is about twelve hours after it.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Ten minutes (600000 ms) before today's midnight, so the period spans the day boundary.
        period.startTime = midnight.getTimeInMillis() - 600000;
        // end equal to start means the period has no length yet, as if it had just opened.
        period.endTime = period.startTime;

        manager.recordGamePeriod(true);
        manager.recordGamePeriod(false);
        JSONObject json = new JSONObject(manager.toJson());
        // The part before midnight is cut off one millisecond short of midnight, leaving 600000 -
        // 1.
        assertEquals(600000 - 1, json.getLong("1_1"));
        // The part after midnight remains as its own entry with a positive length.
        assertTrue(json.getLong("2_1") > 0);
        // The period opened again by the last call has no length yet.
        assertEquals(0, json.getLong("2_2"));
    }

    /** Ends the running recorder, as the process ending would, and inits the SDK again. */
    private void restart() throws Exception {
        // The old recorder must be stopped first; otherwise two threads would write periods.
        stopRecorder();
        TestSdk.reset();
        GameSdk.init(app, TestSdk.CLIENT_ID, TestSdk.PAY_KEY);
        // With the flag stored by the earlier init, this init must have set the recorder's static
        // instance.
        assertNotNull("recorder not started", recorder());
    }

    /**
     * Reads the private static instance field; it is null while no recorder has been started.
     */
    private static GamePlayTimeRecorder recorder() throws Exception {
        Field f = GamePlayTimeRecorder.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (GamePlayTimeRecorder) f.get(null);
    }

    private static void stopRecorder() throws Exception {
        GamePlayTimeRecorder recorder = recorder();
        if (recorder != null) {
            // Asks the thread to end, then waits up to 5 s. join returns after the timeout even if
            // the thread is still running.
            recorder.stopRecording();
            recorder.join(5000);
        }
    }

    /** The stored periods as {id, start_time, end_time}, oldest first. */
    private List<long[]> rows() {
        List<long[]> rows = new ArrayList<long[]>();
        File file = app.getDatabasePath("game_period.db");
        // Before the first period is stored the file may not exist; opening it read-only would
        // then fail, so an empty list is returned.
        if (!file.exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT id, start_time, end_time FROM game_period ORDER BY id", null);
        while (c.moveToNext()) {
            rows.add(new long[]{c.getLong(0), c.getLong(1), c.getLong(2)});
        }
        c.close();
        db.close();
        return rows;
    }
}
