/*
 * Plays the Unity script's calls in order against one plugin and prints each result. StartDownload
 * runs first, and again after a permission grant if it returned -1. GetDownloadProgress is read
 * after the request's bytes are set from the received and total properties, and CancelDownload
 * runs last.
 */
package com.example.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

// Does the Unity script's part, on Robolectric's device:
// mvn -q test -Dtest=UnityHostExample -Durl=... -Dname=... -Dreceived=... -Dtotal=...
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run(){
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyPlugin plugin = new MyPlugin(activity);
        String url = System.getProperty("url");
        String name = System.getProperty("name");

        long id = plugin.StartDownload(url, name);
        System.out.println("StartDownload(" + url + ", " + name + ") = " + id);
        // -1 means the permission was asked for, so granting it and calling again follows the
        // script retrying once the player allows.
        if(id == -1){
            // The player taps Allow.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            id = plugin.StartDownload(url, name);
            System.out.println("StartDownload(" + url + ", " + name + ") = " + id);
        }

        ShadowDownloadManager downloads = shadowOf((DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // A negative id has no request to shadow, so progress is set and read only for a real
        // download; received and total must both be given there, or parseLong throws.
        if(id >= 0){
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            request.setBytesSoFar(Long.parseLong(System.getProperty("received")));
            request.setTotalSize(Long.parseLong(System.getProperty("total")));
            System.out.println("GetDownloadProgress(" + id + ") = " + plugin.GetDownloadProgress(id));
        }

        plugin.CancelDownload(id);
        // When the run enqueued one download, cancelling it leaves a count of 0.
        System.out.println("CancelDownload(" + id + "); downloads left: " + downloads.getRequestCount());
    }
}
