/*
 * Checks how the browser's WebView DownloadListener routes a download. A URL whose host is on the
 * download white list becomes a DownloadManager request at once. Any other host first shows an
 * AlertDialog and is enqueued only after its positive button is clicked. setUp stores the list in
 * app_setting before TestSdk.init, opens BrowserActivity and takes the listener from the WebView's
 * shadow. The tests then count requests in the shadow DownloadManager.
 */
package com.ss.union.sdk.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.ss.union.TestSdk;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/** A page's download goes to the DownloadManager, asking first unless it is white-listed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Application app;
    private DownloadListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the white list as a settings fetch leaves it
        app.getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit().putString("download_white_list", "[\"cdn.games.example\"]").commit();
        TestSdk.init();
        Intent intent = new Intent(app, BrowserActivity.class).setData(Uri.parse("http://agreement.example/user_agreement/"));
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        listener = shadowOf(BrowserTest.webView(a)).getDownloadListener();
    }

    @Test
    public void whiteListedDownloadIsEnqueuedAtOnce() {
        // The host cdn.games.example matches the list entry, so there is no dialog: one request
        // whose URI is the download URL unchanged.
        listener.onDownloadStart("http://cdn.games.example/pkg/game.apk", "UA/1", null, "application/vnd.android.package-archive", 1024);
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse("http://cdn.games.example/pkg/game.apk"), shadowOf(downloads().getRequest(0)).getUri());
    }

    @Test
    public void otherDownloadAsksFirstAndConfirmingEnqueuesIt() {
        listener.onDownloadStart("http://files.other.example/a.zip", "UA/1", null, "application/zip", 1024);
        // Nothing is enqueued until the user answers the dialog.
        assertEquals(0, downloads().getRequestCount());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the requests are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse("http://files.other.example/a.zip"), shadowOf(downloads().getRequest(0)).getUri());
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
