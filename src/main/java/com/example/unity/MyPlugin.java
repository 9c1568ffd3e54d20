/*
 * Wraps the system DownloadManager so a caller can start, poll and cancel downloads by the id that
 * StartDownload returns. StartDownload gives the enqueue id, or -1 when write permission is
 * missing and was just requested, or -2 when building or enqueueing the request threw.
 * GetDownloadProgress and CancelDownload take that id and treat -1 as no download.
 */
package com.example.unity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyPlugin {

    private DownloadManager manager;

    private Context mContext;

    private Activity mActivity;

    public MyPlugin(Context context){

        mContext = context;
        // The cast throws if the context is not an Activity; the Activity is needed to request
        // permissions.
        mActivity = (Activity)mContext;

        manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

    }

    /**
     * Returns a whole percent from 0 to 100, 0 while the size is unknown, or -1 when there is no
     * download for the id.
     */
    public int GetDownloadProgress(long downloadId){

        if(downloadId == -1){
            return -1;
        }

        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        myDownloadQuery.setFilterById(downloadId);

        Cursor cursor = manager.query(myDownloadQuery);
        // No row when no download has this id, such as -2 from a failed enqueue or a cancelled one.
        if(!cursor.moveToFirst()){
            cursor.close();
            return -1;
        }

        // The total is -1 until the size is known, and may be 0; no progress can be given then.
        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        // The product is a long so large files don't overflow int: 30,000,000 of 60,000,000 bytes
        // gives 3,000,000,000L / 60,000,000 = 50.
        int progress = totalBytes <= 0 ? 0 : (int) (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L
                /totalBytes);
        cursor.close();
        return progress;
    }

    // 다운로드 시작
    public long StartDownload(String url, String fileName){
        // 권한 확인
        int permissionWriteStorage = ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionWriteStorage == PackageManager.PERMISSION_GRANTED){
            try{
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType("audio/MP3");
                request.setTitle(fileName);
                request.setDescription("Downloading...");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // The returned id is what the caller later passes to GetDownloadProgress and
                // CancelDownload.
                return manager.enqueue(request);
            }
            catch (Exception e){
                Log.e("Exception", e.toString());
                return -2;
            }
        }
        else {
            // 권한 없을 때
            String[] permission_list = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The permission answer arrives later, so no download starts here; StartDownload has
            // to be called again once it is granted.
            ActivityCompat.requestPermissions(mActivity, permission_list, 1024);
            return -1;
        }
    }

    public void CancelDownload(long downloadId){

        if (downloadId != -1){
            manager.remove(downloadId);
        }
    }
}
