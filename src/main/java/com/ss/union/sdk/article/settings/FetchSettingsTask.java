/*
 * Fetches settings with one GET request from a background queued task and reports the outcome to a
 * Handler. run sends exactly one message: MSG_GET_SETTING_OK carrying a Settings object when the
 * response passes isSuccess, otherwise MSG_GET_SETTING_ERROR with an error code in arg1. Settings
 * holds the parsed default and app JSON objects and whether defaults were requested.
 */
package com.ss.union.sdk.article.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.union.gamecommon.QueuedTask;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.web.AppUtil;

import org.json.JSONObject;

public class FetchSettingsTask extends QueuedTask {

    final Context context;
    final Handler handler;
    final boolean useDefault;

    public FetchSettingsTask(final Context context, final Handler handler,
                             final boolean useDefault) {
        this.context = context;
        this.handler = handler;
        this.useDefault = useDefault;
    }

    @Override
    public void run() {
        // Stays OP_ERROR_UNKNOWN only if no branch sets a more specific code.
        int err = CommonConstants.OP_ERROR_UNKNOWN;
        try {
            if (!NetworkUtils.isNetworkAvailable(this.context)) {
                err = CommonConstants.OP_ERROR_NO_CONNECTION;
            } else {
                StringBuilder url = new StringBuilder();
                url.append("https://open.settings.example/open_settings/v1/");
                url.append("?app=1");
                // Requests the default settings as well when the task was built with useDefault.
                if (this.useDefault) {
                    url.append("&default=1");
                }
                String data = NetworkUtils.executeGet(-1, url.toString());
                // A null or empty body counts as an API error rather than a parse failure.
                if (StringUtils.isEmpty(data)) {
                    err = CommonConstants.OP_ERROR_API_ERROR;
                } else {
                    JSONObject obj = new JSONObject(data);
                    if (isSuccess(obj)) {
                        final JSONObject jData = obj.optJSONObject("data");
                        final Settings settings = new Settings();
                        settings.defaultFlag = this.useDefault;
                        settings.defaultSettings = jData.optJSONObject("default");
                        settings.appSettings = jData.optJSONObject("app");
                        // Falls back to an empty object so the recorder flag below can always be
                        // stored in appSettings.
                        if (settings.appSettings == null) {
                            settings.appSettings = new JSONObject();
                        }
                        // optString yields an empty string when the key is missing, so the flag is
                        // stored even then.
                        settings.appSettings.put("open_game_play_recorder", jData.optString("open_game_play_recorder"));
                        Message msg = this.handler.obtainMessage(CommonConstants.MSG_GET_SETTING_OK);
                        msg.obj = settings;
                        this.handler.sendMessage(msg);
                        // Returning here keeps the error message below from also being sent.
                        return;
                    } else {
                        err = CommonConstants.OP_ERROR_API_ERROR;
                    }
                }
            }
        } catch (Throwable e) {
            err = AppUtil.toErrorCode(this.context, e);
        }
        //config get failed
        Message msg = this.handler.obtainMessage(CommonConstants.MSG_GET_SETTING_ERROR);
        msg.arg1 = err;
        this.handler.sendMessage(msg);
    }

    /**
     * defaultFlag mirrors useDefault, so receivers can tell whether defaultSettings was asked for.
     */
    public static class Settings {
        public boolean defaultFlag;
        public JSONObject defaultSettings;
        public JSONObject appSettings;
    }
}
