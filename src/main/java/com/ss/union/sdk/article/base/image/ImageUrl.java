/*
 * Holds one candidate address for an image plus an optional list of extra request headers.
 */
package com.ss.union.sdk.article.base.image;

import org.apache.http.Header;

import java.util.List;

/**
 * 图片的一个候选地址
 */
public class ImageUrl {
    public String url;
    /**
     * 额外的请求头，null表示没有
     */
    public List<Header> extra;

    public ImageUrl(String url) {
        this.url = url;
    }
}
