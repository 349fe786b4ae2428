/*
 * Callback that reports a percentage of progress for one item.
 */
package com.ss.union.gamecommon.util;

public interface IDownloadPublisher<T> {
    void publishProgress(T item, int percent);
}
