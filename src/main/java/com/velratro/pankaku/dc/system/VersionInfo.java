/*
 * Reads the app's own versionCode and versionName from the PackageManager, using the current Unity
 * activity's package name. When the lookup fails, each method prints the error and returns its
 * fallback value.
 */
package com.velratro.pankaku.dc.system;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class VersionInfo {
    
    public static int versionCode() {
        
        // Returned when the package lookup throws NameNotFoundException.
        int versionCode = -1;
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        
        try {
            PackageInfo pi = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(),
                    PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return versionCode;
    }
    
    public static String versionName() {
        
        // Fallback text returned when the package cannot be found.
        String versionName = "Not found";
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return versionName;
    }
}
