/*
 * Collects name-value pairs in the order they are added and joins them onto the fixed base URL on
 * every build or toString call.
 */
package com.ss.union.gamecommon.util;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a URL from a base and query parameters, encoded as UTF-8.
 */
public class UrlBuilder {

    private final String mUrl;
    private final List<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();

    public UrlBuilder(String baseUrl) {
        mUrl = baseUrl;
    }

    public void addParam(String name, String value) {
        // String.valueOf on a null String gives "null", so a null value is sent as that text.
        mParams.add(new BasicNameValuePair(name, String.valueOf(value)));
    }

    public void addParam(String name, int value) {
        mParams.add(new BasicNameValuePair(name, String.valueOf(value)));
    }

    public void addParam(String name, long value) {
        mParams.add(new BasicNameValuePair(name, String.valueOf(value)));
    }

    public void addParam(String name, double value) {
        mParams.add(new BasicNameValuePair(name, String.valueOf(value)));
    }

    /**
     * Uses only the parameters added so far.
     */
    public String build() {
        if (mParams.isEmpty()) {
            return mUrl;
        }
        String query = URLEncodedUtils.format(mParams, "UTF-8");
        // A base that already has a query gets the new pairs after '&': "/p?a=1" plus b=2 gives
        // "/p?a=1&b=2".
        if (mUrl.indexOf('?') >= 0) {
            return mUrl + "&" + query;
        }
        return mUrl + "?" + query;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The builder's own list, in the order the parameters were added.
     */
    public List<BasicNameValuePair> getParamList() {
        // Changes made to the returned list show up in later build calls.
        return mParams;
    }

    @Override
    public String toString() {
        return build();
    }
}
