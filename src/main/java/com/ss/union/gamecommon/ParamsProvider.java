package com.ss.union.gamecommon;

import android.content.Context;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 提供公用接口的参数设置
 */
public interface ParamsProvider {
    /**
     * Shared parameters for common API calls; fillParams appends app key, token and similar values
     * to a request list.
     */
    String getName();

    /**
     * 获取游戏的Appkey
     *
     * @return appkey
     */
    String getAppKey();

    /**
     * 获取用户的token
     *
     * @return 用户的token
     */
    String getUserToken();

    /**
     * 获取相关的Context
     *
     * @return 相关Context
     */
    Context getContext();

    /**
     * 参数注入
     *
     * @param list     参数列表
     * @param needSign 是否需要签名
     */
    void fillParams(List<BasicNameValuePair> list, boolean needSign);

    /**
     * 获取渠道号
     */
    int getChannelId();
}
