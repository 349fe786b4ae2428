/*
 * Describes a login option by id, icon and name resource ids plus mutable display and behaviour
 * flags. MOBILE is the only predefined option and the only entry in VALUES, and its resource ids
 * are looked up through ResourcesId when the class is initialised.
 */
package com.ss.union.login.sdk.model;

import com.ss.union.gamecommon.util.ResourcesId;

public class LoginType {

    public static final LoginType MOBILE = new LoginType("mobile",
            ResourcesId.inst().getId("drawable", "account_icon_mobile"),
            ResourcesId.inst().getId("string", "ss_pname_mobile"));


    private static final LoginType[] VALUES = {
            MOBILE
    };

    public int iconRes;
    public final String name;
    public final int nameRes;
    public boolean needAgreement;
    public boolean autoLogin;
    public boolean bindable;
    public boolean hidden;
    public String hint;
    public String lastAccount;
    /**
     * Starts at -1 while startTime and endTime start at 0.
     */
    public long expireTime = -1;
    public long startTime;
    public long endTime;
    public String errorMessage;

    /**
     * The constructor resets every flag to false and hint and lastAccount to empty strings, so
     * only the three arguments differ between instances.
     */
    public LoginType(String id, int iconResource, int nameResource) {
        this.iconRes = iconResource;
        this.name = id;
        this.nameRes = nameResource;
        this.needAgreement = false;
        this.autoLogin = false;
        this.bindable = false;
        this.hint = "";
        this.errorMessage = null;
        this.hidden = false;
        this.lastAccount = "";
    }


}
