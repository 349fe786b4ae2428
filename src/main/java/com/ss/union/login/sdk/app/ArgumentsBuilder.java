/*
 * Fills one Bundle through chained put calls; build then creates the fragment by reflection and
 * attaches that Bundle as its arguments.
 */
package com.ss.union.login.sdk.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 创建 fragment 并设置参数：ArgumentsBuilder.of(X.class).put(..).build()
 */
public final class ArgumentsBuilder<T extends Fragment> {
    private final Class<T> clazz;
    private final Bundle bundle = new Bundle();

    private ArgumentsBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T extends Fragment> ArgumentsBuilder<T> of(Class<T> clazz) {
        return new ArgumentsBuilder<T>(clazz);
    }

    public ArgumentsBuilder<T> put(String key, int value) {
        // Putting the same key again replaces the earlier value, even across the int, long and
        // String overloads.
        bundle.putInt(key, value);
        return this;
    }

    public ArgumentsBuilder<T> put(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public ArgumentsBuilder<T> put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public T build() {
        try {
            // The fragment class needs a public no-argument constructor; without one, the
            // reflection error is rethrown as an unchecked RuntimeException.
            T fragment = clazz.newInstance();
            fragment.setArguments(bundle);
            return fragment;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
