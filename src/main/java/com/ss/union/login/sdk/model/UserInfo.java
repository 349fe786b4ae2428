/*
 * Parses the account data object of a login response into public fields, and parses the nested
 * profile the same way only when it is present. Missing keys leave numbers at 0 and strings at "".
 */
package com.ss.union.login.sdk.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录接口返回的账号信息。uidType：12 手机账号，14 游客账号。
 */
public class UserInfo {
    public long userId;
    public String accessToken = "";
    public String openId = "";
    public String loginId = "";
    public int uidType;
    /**
     * 过期时间点（毫秒）
     */
    public long expiredIn;
    public UserProfile profile;

    /**
     * 从接口的 data 对象解析，不会返回 null。
     */
    public static UserInfo fromJson(JSONObject json) {
        UserInfo info = new UserInfo();
        // A user_id that is missing or not numeric gives 0.
        info.userId = json.optLong("user_id");
        info.openId = json.optString("open_id", "");
        info.accessToken = json.optString("access_token", "");
        info.loginId = json.optString("login_id", "");
        // expires_in is read as seconds and turned into an absolute time: 7200 gives now plus
        // 7,200,000 ms, and a missing value gives the current time.
        info.expiredIn = System.currentTimeMillis() + json.optLong("expires_in") * 1000;
        // The type code comes from the user_type key.
        info.uidType = json.optInt("user_type");
        // profile stays null when the key is missing or does not hold an object.
        JSONObject profileJson = json.optJSONObject("profile");
        if (profileJson != null) {
            info.profile = UserProfile.fromJson(profileJson);
        }
        return info;
    }

    public static class UserProfile {
        public String userName;
        public String mobile;
        public String screenName;
        public String userDescription;
        public String avatarUrl;
        public String pgcAvatarUrl;
        public String pgcName;
        public int gender;
        public long pgcMediaId;
        public Map<String, LoginType> loginTypes = new HashMap<String, LoginType>();

        /**
         * Called by UserInfo.fromJson; every string field gets "" when its key is missing.
         */
        static UserProfile fromJson(JSONObject json) {
            UserProfile profile = new UserProfile();
            profile.userName = json.optString("user_name", "");
            profile.mobile = json.optString("mobile", "");
            profile.screenName = json.optString("screen_name", "");
            profile.gender = json.optInt("gender");
            profile.userDescription = json.optString("description", "");
            profile.avatarUrl = json.optString("avatar_url", "");
            profile.pgcAvatarUrl = json.optString("pgc_avatar_url", "");
            profile.pgcName = json.optString("pgc_name", "");
            profile.pgcMediaId = json.optLong("pgc_media_id");
            return profile;
        }
    }
}
