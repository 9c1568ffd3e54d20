/*
 * Checks the plugin's download calls on Robolectric's device. setUp builds an Activity, hands it
 * to the plugin and keeps the shadow of that Activity's DownloadManager, so each test can inspect
 * or edit the requests the plugin enqueues. StartDownload returns -1 and asks for write-storage
 * until it is granted, so tests that expect an enqueue call grantStorage first.
 */
package com.example.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.example.unity.stubs.ShadowDeviceDownloadManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {

    private Activity activity;

    private MyPlugin plugin;

    private ShadowDownloadManager downloads;

    @Before
    public void setUp(){
        // Unity creates the plugin with its current Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new MyPlugin(activity);
        downloads = shadowOf((DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void grantStorage(){
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startDownloadEnqueuesTheRequest(){
        grantStorage();

        long id = plugin.StartDownload("https://example.com/song.mp3", "song.mp3");

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("https://example.com/song.mp3"), request.getUri());
        assertEquals("song.mp3", request.getTitle().toString());
        assertEquals("Downloading...", request.getDescription().toString());
        assertEquals("audio/MP3", request.getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file goes to the public Downloads directory under the name passed as the second
        // argument, not a name taken from the URL.
        assertEquals(Uri.fromFile(new File(downloadsDir, "song.mp3")), request.getDestination());
    }

    @Test
    public void startDownloadWithoutPermissionAsksForIt(){
        long id = plugin.StartDownload("https://example.com/song.mp3", "song.mp3");

        // -1 with nothing enqueued marks a missing permission, which keeps it apart from the -2 of
        // a refused URL.
        assertEquals(-1, id);
        assertEquals(0, downloads.getRequestCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request code is asserted as a literal, so changing it in the plugin means changing
        // it here.
        assertEquals(1024, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void startDownloadOfARefusedUrlReturnsMinusTwo(){
        grantStorage();

        // Only the scheme differs from the passing case, so ftp is what makes StartDownload return
        // -2.
        assertEquals(-2, plugin.StartDownload("ftp://example.com/song.mp3", "song.mp3"));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void getDownloadProgressGivesPercent(){
        grantStorage();
        long id = plugin.StartDownload("https://example.com/song.mp3", "song.mp3");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));

        request.setBytesSoFar(512);
        request.setTotalSize(2048);
        // 512 × 100 / 2048 = 25.
        assertEquals(25, plugin.GetDownloadProgress(id));

        // Bytes times 100 is past the int range here.
        request.setBytesSoFar(30000000);
        request.setTotalSize(40000000);
        // 30,000,000 × 100 is 3,000,000,000, above 2,147,483,647, so 75 comes out only if the byte
        // counts are read and multiplied as long values.
        assertEquals(75, plugin.GetDownloadProgress(id));

        // The size is not known yet, or is 0.
        request.setTotalSize(-1);
        assertEquals(0, plugin.GetDownloadProgress(id));
        request.setTotalSize(0);
        assertEquals(0, plugin.GetDownloadProgress(id));

        // An id that names no download gives -1, whether it was never issued or is a StartDownload
        // error code.
        assertEquals(-1, plugin.GetDownloadProgress(-1));
        // A failed enqueue's id has no download.
        assertEquals(-1, plugin.GetDownloadProgress(-2));
        // Every cursor that GetDownloadProgress opened, including the miss cases, must be closed
        // by now; the cast works only while the device shadow replaces Robolectric's.
        assertEquals(0, ((ShadowDeviceDownloadManager)downloads).getOpenCursorCount());
    }

    @Test
    public void cancelDownloadRemovesOnlyThatDownload(){
        grantStorage();
        long first = plugin.StartDownload("https://example.com/a.mp3", "a.mp3");
        long second = plugin.StartDownload("https://example.com/b.mp3", "b.mp3");

        plugin.CancelDownload(first);

        // Two downloads are queued so the check shows that cancelling removes by id, not the
        // latest request or all of them.
        assertNull(downloads.getRequest(first));
        assertNotNull(downloads.getRequest(second));
    }
}
