/*
 * Gives the Unity side storage paths and media-scanner access. Each path getter creates its
 * directory when it is missing and returns the path as a string. The cache getter can also log
 * every file under the cache when the scanTemporaryCache flag is set. isSDCardAvailable reports
 * whether external storage is mounted.
 */
package com.velratro.pankaku.dc.system;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.velratro.pankaku.dc.Log;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class StoragePlugin {
    
    static final String TAG = StoragePlugin.class.getSimpleName();
    
    /**
     * Stays false unless changed here, so getTemporaryCachePath does not walk the cache.
     */
    private static boolean scanTemporaryCache = false;
    
    /**
     * Logs the path of every directory and file below the given one, depth first, with each
     * directory logged before its contents.
     */
    private static void logFileTree(File file) {
        if (file.isDirectory()) {
            Log.i(TAG, file.getPath());
            File[] subFiles = file.listFiles();
            for (File subFile : subFiles) {
                logFileTree(subFile);
            }
        } else {
            Log.i(TAG, file.getPath());
        }
    }
    
    public static void callMediaScannerScanFile(String path) {
        
        Log.i(TAG, "callMediaScannerScanFile() path=" + path);
        
        // Asks the media scanner to index one file so that media apps can see it; the callback
        // only logs the path and the content URI it was given.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[] { path },
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i(TAG, "onScanCompleted() path=" + path + " uri=" + uri);
                }
            });
    }
    
    public static String getPersistentDataPath() {
        
        // Folder "DeluxeCafe" at the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + "DeluxeCafe");
        if (!file.exists()) {
            // The result of mkdirs is ignored, so the path is returned whether or not the
            // directory exists.
            file.mkdirs();
        }
        
        return file.getPath();
    }
    
    public static String getPublicPictureDirectory() {
        
        // Shared public Pictures directory on external storage.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }
        
        return file.getPath();
    }
    
    public static String getTemporaryCachePath() {
        
        File file = UnityPlayer.currentActivity.getCacheDir();
        if (!file.exists()) {
            file.mkdirs();
        }
        
        if (scanTemporaryCache) {
            logFileTree(file);
        }
        
        return file.getPath();
    }

    public static boolean isSDCardAvailable()
    {
        String state = Environment.getExternalStorageState();
        // True only for MEDIA_MOUNTED, the read-write state; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
