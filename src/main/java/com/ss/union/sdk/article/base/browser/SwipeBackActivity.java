/*
 * Lets a page be told to turn off its swipe-back gesture.
 */
package com.ss.union.sdk.article.base.browser;

/**
 * 支持禁用滑动返回的页面
 */
public interface SwipeBackActivity {
    void disableSwipeBack();
}
