/*
 * Shows status-bar notifications for four message kinds, either at once or after a delay. A
 * delayed request gets a random id and an AlarmManager wakeup whose broadcast PendingIntent uses
 * that id as its request code. It is also stored in a serialized Hashtable file keyed by the id.
 * NotificationReceiver hands the alarm broadcast to onReceive, which takes the entry out of the
 * file and shows it. showNotification drops a request when setActive(false) is in force or the
 * kind's preference flag is off; the tap intent opens the activity name that initialize() saved in
 * the same preferences.
 */
package com.velratro.pankaku.dc.system;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velratro.pankaku.dc.Log;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Notification plugin.
 * 
 * This plugin helps you with either immediate notification or delayed notification. Delayed
 * notifications are scheduled through the alarm manager and stored in a private file until
 * they are delivered or cancelled.
 */
public class NotificationPlugin {
    
    private static final String TAG = NotificationPlugin.class.getSimpleName();
    
    /**
     * Private file holding the pending delayed notifications, for example
     * "com.velratro.pankaku.dc.system.notification".
     */
    private static final String notificationStoreFile = NotificationPlugin.class.getPackage().getName() + ".notification";
    
    /**
     * SharedPreferences file for the per-kind flags and the activity name; its name is the package
     * name.
     */
    private static final String prefsName = NotificationPlugin.class.getPackage().getName();
    
    /**
     * Notification icon resource id, looked up lazily with Resources.getIdentifier;
     * -1 until it has been resolved.
     */
    private static int iconId = -1;

    /**
     * Static, so it lasts only for the process and starts true; while false, showNotification
     * discards every request, including alarms whose stored entry onReceive has already removed.
     */
    private static boolean active = true;
    
    /**
     * Pairs a message kind with the raw resource path used for its sound.
     */
    private static class MessageKindInfo {
        
        public MessageKindInfo(String kind, String soundResource) {
            this.kind = kind;
            this.soundResource = soundResource;
        }
        
        public String kind;
        
        public String soundResource;
        
    }
    
    /**
     * Array order gives the notification ids used by showNotification: food 0, news 1, like 2,
     * friend 3.
     */
    private static final MessageKindInfo[] messageKinds = {
        new MessageKindInfo("food", "raw/se_11"),
        new MessageKindInfo("news", "raw/se_11"),
        new MessageKindInfo("like", "raw/se_11"),
        new MessageKindInfo("friend", "raw/se_11")
    };
    
    /**
     * Linear search that returns the matching index, or messageKinds.length (4) when the kind is
     * unknown or null, because the loop then runs to its end.
     */
    private static int indexOfMessageKind(String messageKind) {
        
        int i;
        
        for (i = 0; i < messageKinds.length; i++) {
            if (messageKinds[i].kind.equals(messageKind)) {
                break;
            }
        }
        
        return i;
    }
    
    /**
     * Convert a message kind into its corresponding notification sound resource and return
     * obtained URI.
     * 
     * @param context
     * @param messageKind one of the known message kinds; unknown kinds get the default sound.
     * @return URI of the notification sound.
     */
    private static Uri getSoundUri(Context context, String messageKind) {
        
        // Fallback path for a kind not found in messageKinds.
        String soundResource = "raw/se_11";
        
        for (MessageKindInfo info : messageKinds) {
            if (info.kind.equals(messageKind)) {
                soundResource = info.soundResource;
                break;
            }
        }
        
        return Uri.parse("android.resource://" +
                context.getPackageName() + "/" + soundResource);
    }
    
    /**
     * Reads the whole stored map; any failure, including a missing file before the first save or
     * an unreadable one, is printed and gives an empty map, so callers always get a map they can
     * modify.
     */
    private static Hashtable loadNotifications(Context context) {

        Hashtable notifications = null;
        
        try (FileInputStream fis = context.openFileInput(notificationStoreFile)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            notifications = (Hashtable) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
            notifications = new Hashtable();
        }
        
        return notifications;
    }

    /**
     * Builds and posts one notification from a map with the keys that setNotification fills in.
     * Each message kind has a fixed id, so a new notification of a kind replaces the one of that
     * kind already in the panel.
     */
    private static void showNotification(Context context, Hashtable notifyInfo) {
        
        Log.i(TAG, "notify() NotifyInfo=" + String.format(
                "[message_kind=\"%s\" ticker_text=\"%s\", content_title=\"%s\", content_text=\"%s\", " + "id=%d]",
                notifyInfo.get("message_kind"),
                notifyInfo.get("ticker_text"), notifyInfo.get("content_title"),
                notifyInfo.get("content_text"), notifyInfo.get("id")));
        
        if (!active) {
            Log.i(TAG, "Notification plugin is not active (cuz game may be active), so notification request is ignored.");
            return;
        }
        
        // ユーザが受け取りたくない場合は通知を出さない
        // メッセージカテゴリに対応するフラグがオフの場合は出さない
        boolean isFlagOn = false;
        // Flags default to true, so a kind never set through a setXxxEnable method is shown; a
        // kind other than the four, such as "" from a null argument, leaves isFlagOn false and
        // nothing is shown.
        String messageKind = (String) notifyInfo.get("message_kind");
        if (null != messageKind) {
            if ("food".equals(messageKind)
                    && context.getSharedPreferences(prefsName, 0).getBoolean("food", true)) {
                isFlagOn = true;
            } else if ("like".equals(messageKind)
                    && context.getSharedPreferences(prefsName, 0).getBoolean("like", true)) {
                isFlagOn = true;
            } else if ("friend".equals(messageKind)
                    && context.getSharedPreferences(prefsName, 0).getBoolean("friend", true)) {
                isFlagOn = true;
            } else if ("news".equals(messageKind)
                    && context.getSharedPreferences(prefsName, 0).getBoolean("news", true)) {
                isFlagOn = true;
            }
        }
        
        if (!isFlagOn) {
            Log.i(TAG, "Notification setting is not enable message_kind="
                    + notifyInfo.get("message_kind"));
            return;
        }
        
        // Look the icon up by name once and cache it.
        if (-1 == iconId) {
            // getIdentifier returns 0 when no drawable has that name; 0 differs from -1, so the
            // lookup is not repeated in either case.
            iconId = context.getResources().getIdentifier("ic_stat_notify_msg", "drawable",
                    context.getPackageName());
        }
        
        // Tapping the notification opens the activity registered by initialize().
        Intent activityIntent = new Intent();
        // Falls back to the class name "Unknown" when initialize() has never run.
        activityIntent.setClassName(context.getPackageName(),
                context.getSharedPreferences(prefsName, 0).getString("activity_name", "Unknown"));
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
        
        NotificationManager notificationManager = 
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification notification = new Notification();
        
        // Dismiss the notification when tapped, and vibrate.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        notification.icon = iconId;
        
        notification.tickerText = (String) notifyInfo.get("ticker_text");
        notification.sound = getSoundUri(context, (String) notifyInfo.get("message_kind"));
        
        // Set the info for the views that show in the notification panel.
        notification.when = System.currentTimeMillis();
        notification.setLatestEventInfo(context,
                (String) notifyInfo.get("content_title"),
                (String) notifyInfo.get("content_text"),
                pendingIntent);
        
        // Send the notification; each message kind uses its own notification id.
        notificationManager.notify(indexOfMessageKind(((String) notifyInfo.get("message_kind"))), notification);
        
        Log.i(TAG, "Notified to notification manager.");
    }

    /**
     * Replaces the whole file with the given map; errors are printed and not thrown.
     */
    private static void saveNotifications(Context context, Hashtable notifications) {

        try {
            FileOutputStream fos = context.openFileOutput(notificationStoreFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(notifications);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is both the extra that onReceive reads and the request code. Building this again for
     * the same id therefore gives a PendingIntent matching the alarm set in setNotification, which
     * cancelNotification relies on.
     */
    private static PendingIntent createPendingIntent(Context context, Hashtable notifyInfo) {
        
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The cast needs the "id" value to be an Integer, as setNotification stores it.
        intent.putExtra("id", (Integer) notifyInfo.get("id"));
        
        return PendingIntent.getBroadcast(context, (Integer) notifyInfo.get("id"),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Uses the current Unity activity as the context.
     */
    public static void cancelNotification() {
        
        cancelNotification(UnityPlayer.currentActivity);
    }
    
    /**
     * Cancels the alarm of every stored notification, then saves an empty map so no entry outlives
     * its alarm.
     */
    public static void cancelNotification(Context context) {
        
        Log.i(TAG, "cancelNotification()");

        Hashtable notifications = loadNotifications(context);
        
        for (Hashtable notifyInfo : (Collection<Hashtable>) notifications.values()) {
            PendingIntent intent = createPendingIntent(context, notifyInfo);
            // Cancel matches an alarm by the request code and target receiver of the rebuilt
            // PendingIntent, not by the object that was passed to set.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(intent);
        }
        
        // Cleared only after every alarm has been cancelled from the loaded entries.
        notifications.clear();
        
        saveNotifications(context, notifications);
    }
    
    /**
     * Saves the class of the current Unity activity as the target that a tapped notification
     * opens; commit writes synchronously.
     */
    public static void initialize() {
        
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(prefsName, 0).edit();
        editor.putString("activity_name", UnityPlayer.currentActivity.getClass().getName());
        editor.commit();
    }
    
    /**
     * Handles one fired alarm. The entry is removed and saved before it is shown, so each alarm
     * shows its notification at most once and the entry is gone even when showNotification
     * declines to show it.
     */
    public static void onReceive(Context context, Intent intent) {
        
        Log.i(TAG, "Received broadcast intent from alerm manager. intent=" + intent.toString());
        // -1 when the extra is absent; stored ids lie in 0 to Integer.MAX_VALUE - 1, so -1 matches
        // no entry.
        Integer id = intent.getIntExtra("id", -1);
        
        Hashtable notifications = loadNotifications(context);
        Hashtable notifyInfo = (Hashtable) notifications.remove(id);
        saveNotifications(context, notifications);
        
        // Null when the entry was cleared by cancelNotification or is missing from the store.
        if (null != notifyInfo) {
            showNotification(context, notifyInfo);
        }
    }
    
    /**
     * Controls whether showNotification posts anything for the rest of the process.
     */
    public static void setActive(boolean active) {
        NotificationPlugin.active = active;
    }

    /**
     * Each of these four setters writes the flag that showNotification reads when it shows a
     * notification, so a change also affects alarms that are already scheduled.
     */
    public static void setFoodEnable(boolean enable) {
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(prefsName, 0).edit();
        editor.putBoolean("food", enable);
        editor.commit();
    }
    
    public static void setFriendEnable(boolean enable) {
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(prefsName, 0).edit();
        editor.putBoolean("friend", enable);
        editor.commit();
    }
    
    public static void setLikeEnable(boolean enable) {
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(prefsName, 0).edit();
        editor.putBoolean("like", enable);
        editor.commit();
    }
    
    public static void setNewsEnable(boolean enable) {
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(prefsName, 0).edit();
        editor.putBoolean("news", enable);
        editor.commit();
    }
    
    /**
     * Same as the overload below, using the current Unity activity as the context.
     */
    public static void setNotification(int seconds, String messageKind, String tickerText,
            String contentTitle, String contentText) {
        setNotification(UnityPlayer.currentActivity, seconds, messageKind, tickerText, contentTitle, contentText);
    }

    /**
     * Set a notification.
     * 
     * <p>If <code>seconds</code> is zero, the alert is shown immediately. While non-zero
     * is specified the alert will be shown some seconds later.</p>
     * 
     * @param context
     * @param seconds delay before the notification is shown.
     * @param messageKind kind of the message, used for the user's settings and the sound.
     * @param tickerText is a text displayed on the status bar when a notification alert comes up.
     * @param contentTitle is a title of the notification.
     * @param contentText is a text displayed under the title.
     */
    public static void setNotification(Context context, int seconds, String messageKind, String tickerText,
            String contentTitle, String contentText) {
        
        Log.i(TAG, String.format(
                "setNotification() secondsToNotify=%d messageKind=%s tickerText=%s contentTitle=%s, soundUri=%s",
                seconds, messageKind, tickerText, contentTitle, contentText));

        // Hashtable rejects null values, so null arguments become empty strings before the puts
        // below.
        messageKind = (messageKind == null) ? "" : messageKind;
        tickerText = (tickerText == null) ? "" : tickerText;
        contentTitle = (contentTitle == null) ? "" : contentTitle;
        contentText = (contentText == null) ? "" : contentText;
        
        Hashtable notifyInfo = new Hashtable();
        notifyInfo.put("message_kind", messageKind);
        notifyInfo.put("ticker_text", tickerText);
        notifyInfo.put("content_title", contentTitle);
        notifyInfo.put("content_text", contentText);
        // Random id in the range 0 to Integer.MAX_VALUE - 1; it becomes the alarm's request code
        // and the key in the stored map.
        notifyInfo.put("id", new Integer((int) (Math.random() * Integer.MAX_VALUE)));
        
        // If you specify a zero for secondsToNotify, the notification is shown immediately.
        if (seconds == 0) {
            showNotification(context, notifyInfo);
        } else {
            PendingIntent intent = createPendingIntent(context, notifyInfo);
    
            Calendar calendar = Calendar.getInstance();
            // For example, seconds = 3600 makes the alarm fire one hour from now; RTC_WAKEUP wakes
            // the device at that wall-clock time.
            calendar.add(Calendar.SECOND, seconds);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
    
            // Load, add and save, so entries saved by earlier calls are kept alongside the new
            // one.
            Hashtable notifications = loadNotifications(context);
            notifications.put((Integer) notifyInfo.get("id"), notifyInfo);
            
            saveNotifications(context, notifications);
        }
    }
}
