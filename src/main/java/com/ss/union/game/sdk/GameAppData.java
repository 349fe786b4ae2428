/*
 * Keeps the base app data and adds one more setting: whether game play time is recorded. The
 * setting comes from the server's JSON in updateFromJson and is written to and read back from
 * SharedPreferences under the same key. Each override calls its BaseAppData version first, so the
 * base fields are handled before this one. Callers get the shared instance through getInstance and
 * read the flag with isPlayTimeRecordEnabled.
 */
package com.ss.union.game.sdk;

import android.content.SharedPreferences;

import com.ss.union.gamecommon.QueuedTask;
import com.ss.union.sdk.article.base.BaseAppData;
import com.ss.union.sdk.common.AppInfoProvider;

import org.json.JSONObject;

/**
 * 游戏SDK的应用数据，在BaseAppData之上保存游戏时长记录开关
 */
public class GameAppData extends BaseAppData {

    /**
     * The same key is used in the server JSON and in SharedPreferences.
     */
    private static final String KEY_PLAY_TIME_RECORD = "open_game_play_recorder";

    /**
     * Stays false until the preferences are read or a JSON update sets it.
     */
    private boolean playTimeRecordEnabled = false;

    public GameAppData(AppInfoProvider appInfoProvider) {
        super(appInfoProvider);
    }

    public static GameAppData getInstance() {
        return (GameAppData) BaseAppData.getInstance();
    }

    public boolean isPlayTimeRecordEnabled() {
        return playTimeRecordEnabled;
    }

    @Override
    protected boolean updateFromJson(JSONObject jsonObject) {
        // The base result is kept, so a change in any base field is still reported even when this
        // flag stays the same.
        boolean changed = super.updateFromJson(jsonObject);
        // A missing key reads as false, so a response without it turns recording off.
        boolean enabled = QueuedTask.getBooleanOrDefault(jsonObject, KEY_PLAY_TIME_RECORD, false);
        // Counts as a change only when the value flips, so the caller persists only when something
        // differs.
        if (enabled != playTimeRecordEnabled) {
            playTimeRecordEnabled = enabled;
            changed = true;
        }
        return changed;
    }

    @Override
    protected void readPreferences(SharedPreferences sharedPreferences) {
        super.readPreferences(sharedPreferences);
        playTimeRecordEnabled = sharedPreferences.getBoolean(KEY_PLAY_TIME_RECORD, false);
    }

    @Override
    protected void writePreferences(SharedPreferences.Editor editor) {
        super.writePreferences(editor);
        editor.putBoolean(KEY_PLAY_TIME_RECORD, playTimeRecordEnabled);
    }
}
