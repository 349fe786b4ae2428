/*
 * Describes an image parsed from JSON, with a primary url and an ordered list of candidate
 * ImageUrl entries. fromJson fills the fields and builds the list through parseUrlList, which
 * accepts a JSON array or a single url and falls back to the primary url. If the primary url is
 * still empty, fromJson then takes the first candidate.
 */
package com.ss.union.sdk.article.base.image;

import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.web.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片信息
 */
public class ImageItem {
    public String url;
    public String uri;
    public int width;
    public int height;
    public boolean large;
    public List<ImageUrl> urlList;

    public ImageItem(String url, String uri) {
        this.url = url;
        this.uri = uri;
    }

    public static ImageItem fromJson(JSONObject json, boolean large) {
        // optString yields empty strings for missing keys, so url and uri are never null here.
        ImageItem item = new ImageItem(json.optString("url"), json.optString("uri"));
        item.width = json.optInt("width");
        item.height = json.optInt("height");
        JSONArray urlListArray = json.optJSONArray("url_list");
        // The array is turned back into text so that parseUrlList handles both the array and
        // single-url forms with one parser.
        item.urlList = parseUrlList(item.url, urlListArray != null ? urlListArray.toString() : null);
        // Example: with url missing and a url_list of two strings, url becomes the first of them.
        if (StringUtils.isEmpty(item.url) && !item.urlList.isEmpty()) {
            item.url = item.urlList.get(0).url;
        }
        item.large = large;
        return item;
    }

    public boolean isValid() {
        return AppUtil.isHttpUrl(url);
    }

    /**
     * urlList可以是json数组（字符串或{"url":...}对象），也可以是单个url
     */
    public static List<ImageUrl> parseUrlList(String url, String urlList) {
        List<ImageUrl> result = new ArrayList<ImageUrl>();
        if (!StringUtils.isEmpty(urlList)) {
            String trimmed = urlList.trim();
            if (trimmed.startsWith("[")) {
                try {
                    JSONArray array = new JSONArray(trimmed);
                    for (int i = 0; i < array.length(); i++) {
                        Object obj = array.opt(i);
                        String itemUrl = null;
                        if (obj instanceof JSONObject) {
                            itemUrl = ((JSONObject) obj).optString("url");
                        } else if (obj instanceof String) {
                            itemUrl = (String) obj;
                        }
                        // Entries that are neither strings nor objects, or that have no url, are
                        // skipped. If a parse error occurs, entries added before it are kept.
                        if (!StringUtils.isEmpty(itemUrl)) {
                            result.add(new ImageUrl(itemUrl));
                        }
                    }
                } catch (Exception e) {
                    // ignore malformed list
                }
            } else {
                // Text that is not an array becomes one candidate as it stands, without its scheme
                // being checked.
                result.add(new ImageUrl(trimmed));
            }
        }
        // The primary url is added only when nothing else was found, and only if it is an http
        // url. An empty primary url therefore leaves the list empty.
        if (result.isEmpty() && AppUtil.isHttpUrl(url)) {
            result.add(new ImageUrl(url));
        }
        return result;
    }
}
