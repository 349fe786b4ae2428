/*
 * Declares a display callback that shows a list of images, starting at the given index.
 */
package com.ss.union.sdk.article.base.browser;

import com.ss.union.sdk.article.base.image.ImageItem;

import java.util.List;

/**
 * 展示图片列表
 */
public interface ImageViewer {
    void showImages(List<ImageItem> items, int index);
}
