// Stand-in for the device's download service, for Robolectric runs only (registered in
// robolectric.properties). Robolectric's ShadowDownloadManager keeps the requests; the cursor that
// query returns here answers getInt for the byte counts from the numbers that the request holds,
// as the device's cursor converts its stored numbers, and the stand-in counts the cursors that
// are not closed yet, each of which holds the device's resources.
package com.example.unity.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDeviceDownloadManager extends ShadowDownloadManager {

    private int openCursorCount;

    public int getOpenCursorCount(){
        return openCursorCount;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query){

        openCursorCount++;
        return new CursorWrapper(super.query(query)){
            @Override
            public void close(){
                if(!isClosed()){
                    openCursorCount--;
                }
                super.close();
            }

            @Override
            public int getInt(int columnIndex){
                if(columnIndex == getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        || columnIndex == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)){
                    return (int)getLong(columnIndex);
                }
                return super.getInt(columnIndex);
            }
        };
    }
}
