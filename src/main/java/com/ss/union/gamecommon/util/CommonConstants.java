/*
 * Shared constant values for the SDK's utilities: message and error result codes, API host and URL
 * prefixes, URL schemes, bundle and header keys, swipe and orientation modes. It also has small
 * helpers that turn a path into a full URL by appending it to a fixed base.
 */
package com.ss.union.gamecommon.util;

public class CommonConstants {
    /**
     * Result codes 10 and 11 mark success or failure. Codes 12 to 21 that follow name specific
     * network or server failure causes.
     */
    public static final int MSG_OK = 10;
    public static final int MSG_ERROR = 11;
    public static final int OP_ERROR_NO_CONNECTION = 12;
    public static final int OP_ERROR_CONNECT_TIMEOUT = 13;
    public static final int OP_ERROR_NETWORK_TIMEOUT = 14;
    public static final int OP_ERROR_NETWORK_ERROR = 15;
    public static final int OP_ERROR_SERVER_ERROR = 16;
    public static final int OP_ERROR_API_ERROR = 17;
    public static final int OP_ERROR_UNKNOWN = 18;
    public static final int OP_ERROR_SERVICE_UNAVAILABLE = 19;
    public static final int OP_ERROR_RESPONSE_LENGTH_EXCEED = 20;
    public static final int OP_ERROR_SSL = 21;
    /**
     * Values in the 10000 range are kept apart from the small network codes above, so each code
     * stays unique.
     */
    public static final int MSG_GET_SETTING_OK = 10012;
    public static final int MSG_GET_SETTING_ERROR = 10013;
    public static final int MSG_BLOCK_WEBVIEW_NETWORK = 10011;

    /**
     * The codes from 10001 to 10009 run in sequence and name parameter, config, scope, redirect,
     * code, token and ticket failures.
     */
    public static final int OP_ERROR_SYSTEM = 10001;
    public static final int OP_ERROR_PARAMS = 10002;
    public static final int OP_ERROR_ILLEGAL_CONFIG = 10003;
    public static final int OP_ERROR_ILLEGAL_SCOPE = 10004;
    public static final int OP_ERROR_LACK_PARAMS = 10005;
    public static final int OP_ERROR_ILLEGAL_REDIRECT = 10006;
    public static final int OP_ERROR_CODE_EXPIRED = 10007;
    public static final int OP_ERROR_INVALID_TOKEN = 10008;
    public static final int OP_ERROR_TICKET_EXPIRED = 10009;

    private static final String API_HOST_I_SNSSDK = "ib.gameservice.example";
    private static final String API_HOST_API_SNSSDK = "isub.gameservice.example";
    private static final String API_HOST_SRV_SNSSDK = "ichannel.gameservice.example";
    private static final String API_HOST_OPEN_SNSSDK = "open.gameservice.example";
    private static final String API_HOST_OPEN_FEED = "m.newsfeed.example";
    /**
     * The public prefixes are the scheme plus host forms of the private host names above. Each is
     * either http or https.
     */
    public static final String API_URL_PREFIX_I = "http://ib.gameservice.example";
    public static final String API_URL_PREFIX_API = "http://isub.gameservice.example";
    private static final String API_URL_PREFIX_SRV = "http://ichannel.gameservice.example";
    public static final String API_URL_PREFIX_SI = "https://ib.gameservice.example";
    public static final String API_URL_PREFIX_SIS = "https://i.gameservice.example";
    private static final String API_URL_PREFIX_O = "http://open.gameservice.example";
    private static final String API_URL_PREFIX_SO = "https://open.gameservice.example";
    public static final String API_URL_PREFIX_OF = "http://m.newsfeed.example";

    public static final String SCHEME_SSLOCAL = "sslocal";
    public static final String SCHEME_SNSSDK = "snssdk";
    public static final String SCHEME_LOCALSDK = "localsdk";

    public static final String SOHU_SCHEMA_PREFIX = "sohunews://pr/news";

    /**
     * These are bit flags: RIGHT is 2, so LEFT | RIGHT gives 3, which sets both directions. NONE
     * (0) sets neither.
     */
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_LEFT = 1;
    public static final int SWIPE_MODE_RIGHT = 1 << 1;

    public static final int ORIENTATION_AUTO = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * Points at AUTO, so the default orientation value is 0.
     */
    public static final int ORIENTATION_DEFAULT = ORIENTATION_AUTO;
    public static final String BUNDLE_USE_ANIM = "use_anim";
    public static final String BUNDEL_USE_SWIPE = "use_swipe";
    public static final String BUNDLE_SHOW_TOOLBAR = "show_toolbar";
    public static final String BUNDLE_SWIPE_MODE = "swipe_mode";
    public static final String BUNDLE_REFERER = "referer";

    public static final String HTTP_H_REFERER = "Referer";
    public static final String HTTP_H_USER_AGENT = "User-Agent";

    public static final String WEIXIN_PKG_NAME = "com.tencent.mm";

    public static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Equals two minutes: 120000 ms / 1000 = 120 s.
     */
    public static final long BLOCK_WV_NETWORK_DELAY_MILLIS = 120000;

    public static final String STATUS_SUCCESS = "success";

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATA = "data";

    /**
     * The helpers append the path with no separator, so i("/x") gives API_URL_PREFIX_I + "/x". A
     * path without a leading slash would run into the host name.
     */
    protected static String i(String path) {
        return "http://ib.gameservice.example" + path;
    }

    /**
     * Gives the same base as API_URL_PREFIX_SI, and sis below matches API_URL_PREFIX_SIS.
     */
    protected static String si(String path) {
        return "https://ib.gameservice.example" + path;
    }

    protected static String sis(String path) {
        return "https://i.gameservice.example" + path;
    }

    protected static String sts(String path) {
        return "http://10.8.123.25:9001" + path;
    }

    /**
     * api, srv, so and o match the API, SRV, SO and O prefixes, in that order.
     */
    protected static String api(String path) {
        return "http://isub.gameservice.example" + path;
    }

    protected static String srv(String path) {
        return "http://ichannel.gameservice.example" + path;
    }

    protected static String so(String path) {
        return "https://open.gameservice.example" + path;
    }

    protected static String o(String path) {
        return "http://open.gameservice.example" + path;
    }
}
