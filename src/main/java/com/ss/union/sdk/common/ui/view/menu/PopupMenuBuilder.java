/*
 * Wraps an Android PopupMenu in a fluent builder: create binds it to a context and anchor view,
 * setMenu inflates items, the listener setter adapts this class's own click interface to
 * PopupMenu's, and show displays it.
 */
package com.ss.union.sdk.common.ui.view.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * PopupMenu的简单封装
 */
public class PopupMenuBuilder {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final PopupMenu mPopupMenu;

    private PopupMenuBuilder(Context context, View anchor) {
        mPopupMenu = new PopupMenu(context, anchor);
    }

    public static PopupMenuBuilder create(Context context, View anchor) {
        return new PopupMenuBuilder(context, anchor);
    }

    public PopupMenuBuilder setMenu(int menuRes) {
        mPopupMenu.inflate(menuRes);
        return this;
    }

    public PopupMenuBuilder setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A null listener makes every click report false, meaning not handled.
                return listener != null && listener.onMenuItemClick(item);
            }
        });
        return this;
    }

    public void show() {
        mPopupMenu.show();
    }
}
