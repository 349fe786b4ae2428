/*
 * Exposes the host app's context, names, version and a device id, and SessionStore.init uses that
 * id as one of its device id sources.
 */
package com.ss.union.sdk.common;

import android.content.Context;

/**
 * 宿主应用及sdk的基本信息
 */
public interface AppInfoProvider {

    Context getContext();

    String getSdkName();

    String getVersionName();

    int getVersionCode();

    String getDeviceId2();

    String getAppName();
}
