package com.ss.union.login.sdk;

import com.ss.union.gamecommon.util.CommonConstants;

/**
 * 账号相关接口地址。全部放在同一个主机上（si()），登录返回的 session cookie 才能带到 AUTHORIZE_URL。
 */
public class ApiUrls extends CommonConstants {

    /** 授权码（依赖登录时种下的 session cookie） */
    public static final String AUTHORIZE_URL = si("/account/oauth/authorize/");
    /** 授权码换 access token */
    public static final String ACCESS_TOKEN_URL = si("/account/oauth/access_token/");
    /** 刷新图片验证码 */
    public static final String CAPTCHA_URL = si("/account/mobile/captcha/");
    /** 发送短信验证码 */
    public static final String SEND_SMS_URL = si("/account/mobile/send_code/");
    /** 手机号 + 密码登录 */
    public static final String MOBILE_PASSWORD_LOGIN_URL = si("/account/mobile/password_login/");
    /** 手机号 + 短信验证码登录 */
    public static final String MOBILE_CODE_LOGIN_URL = si("/account/mobile/code_login/");
    /** 游客是否已绑定手机 */
    public static final String BIND_STATUS_URL = si("/account/visitor/bind_status/");
    /** 游客登录 */
    public static final String SESSION_LOGIN_URL = si("/account/visitor/login/");
    /** 用 login id 自动登录 */
    public static final String LOGIN_INFO_BY_ID_URL = si("/account/login_id/login/");
    /** 用户信息（绑定时带 is_bound=1） */
    public static final String USER_INFO_URL = si("/account/user/info/");
    /** 提交实名认证 */
    public static final String VERIFY_ID_CARD_URL = si("/account/user/id_card/verify/");

    /** 游客绑定状态（SpipeData） */
    public static final String visitorBindStatusUrl = si("/account/visitor/has_bound/");
    /** 退出登录 */
    public static final String logoutUrl = si("/account/user/logout/");
    /** 客服电话 */
    public static final String customerTelUrl = si("/account/service/tel/");
    /** 实名认证状态 */
    public static final String verifyCardIdUrl = si("/account/user/id_card/status/");
    /** 游戏内显示的账号名 */
    public static final String gameIdUrl = si("/account/user/game_id/");
}
