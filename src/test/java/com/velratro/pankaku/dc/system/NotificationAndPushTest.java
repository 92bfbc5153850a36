/*
 * Tests local notifications and C2DM push. NotificationPlugin is static, so each test activates
 * and initializes it after launch, then checks what reaches the notification and alarm shadows.
 * The C2DM tests act as the push service would: they check registration Intents under a
 * permission, and send broadcasts whose started service is run by hand. The replies reach Unity as
 * messages.
 */
package com.velratro.pankaku.dc.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.velratro.pankaku.dc.ExtendedUnityPlayerActivity;
import com.velratro.pankaku.dc.Host;
import com.velratro.pankaku.dc.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndPushTest {
    private Application app;
    /**
     * Robolectric's record of posted notifications, which the tests read by id.
     */
    private ShadowNotificationManager panel;
    private AlarmManager alarms;

    @Before
    public void start() {
        Host.launch();
        app = RuntimeEnvironment.getApplication();
        panel = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationPlugin.setActive(true);
        NotificationPlugin.initialize();
    }

    private String title(int id) {
        return shadowOf(panel.getNotification(id)).getContentTitle().toString();
    }

    @Test
    public void immediateNotificationIsShownUnderItsKindsId() {
        // A delay of 0 posts at once. Each kind has its own id, as the tests read them: food 0,
        // news 1, like 2, friend 3. The notification uses the message icon, the se_11 raw sound
        // and a tap Intent aimed at the game activity.
        NotificationPlugin.setNotification(0, "news", "New menu", "Cafe news", "Try the tart");
        Notification shown = panel.getNotification(1);
        assertEquals(R.drawable.ic_stat_notify_msg, shown.icon);
        assertEquals("New menu", shown.tickerText);
        assertEquals("Cafe news", title(1));
        assertEquals("Try the tart", shadowOf(shown).getContentText());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/se_11"), shown.sound);
        assertEquals(ExtendedUnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmShowsTheNotificationOnce() throws Exception {
        // A positive delay schedules an alarm instead of posting. Firing its PendingIntent posts
        // the notification; firing it again after the panel is cleared posts nothing.
        NotificationPlugin.setNotification(60, "food", "Lunch", "Lunch is ready", "Come back");
        assertEquals(0, panel.size());
        ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        alarm.operation.send();
        Host.idle();
        assertEquals("Lunch is ready", title(0));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        alarm.operation.send();
        Host.idle();
        assertEquals(0, panel.size());
    }

    @Test
    public void cancelNotificationCancelsAlarmsAndEmptiesStore() throws Exception {
        NotificationPlugin.setNotification(60, "food", "a", "b", "c");
        NotificationPlugin.setNotification(120, "like", "a", "b", "c");
        // The alarms are copied before cancelling, so they can still be fired afterwards to show
        // that cancelled ones produce nothing.
        List<ScheduledAlarm> scheduled = List.copyOf(shadowOf(alarms).getScheduledAlarms());
        assertEquals(2, scheduled.size());
        NotificationPlugin.cancelNotification();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        for (ScheduledAlarm alarm : scheduled) {
            alarm.operation.send();
        }
        Host.idle();
        assertEquals(0, panel.size());
    }

    @Test
    public void inactivePluginDisabledKindsAndUnknownKindsShowNothing() {
        // Nothing shows while the plugin is inactive, for a kind whose switch is off, or for an
        // unknown kind such as "drink". Switching friend back on brings back its id 3
        // notification.
        NotificationPlugin.setActive(false);
        NotificationPlugin.setNotification(0, "food", "a", "b", "c");
        NotificationPlugin.setActive(true);
        NotificationPlugin.setFoodEnable(false);
        NotificationPlugin.setNewsEnable(false);
        NotificationPlugin.setLikeEnable(false);
        NotificationPlugin.setFriendEnable(false);
        for (String kind : List.of("food", "news", "like", "friend", "drink")) {
            NotificationPlugin.setNotification(0, kind, "a", "b", "c");
        }
        assertEquals(0, panel.size());
        NotificationPlugin.setFriendEnable(true);
        NotificationPlugin.setNotification(0, "friend", "a", "b", "c");
        assertNotNull(panel.getNotification(3));
    }

    private static String senderId() throws Exception {
        // senderId is a private static field, so it is read by reflection.
        Field field = C2DMReceiver.class.getDeclaredField("senderId");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    @Test
    public void c2dmRegisterNeedsPermissionAndKeepsSenderId() throws Exception {
        // Registration does nothing until the app holds its own C2D_MESSAGE permission. After
        // that, a REGISTER service Intent carries the sender, and setSenderId stores it.
        C2DMReceiver.register("sender@cafe");
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.C2D_MESSAGE");

        C2DMReceiver.register("sender@cafe");
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("sender@cafe", request.getStringExtra("sender"));
        C2DMReceiver.setSenderId(app);
        assertEquals("sender@cafe", senderId());

        // Unregistering starts an UNREGISTER Intent, and setSenderId then stores the fixed text
        // "not registerd.".
        C2DMReceiver.unregister();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        C2DMReceiver.setSenderId(app);
        assertEquals("not registerd.", senderId());
    }

    /** Sends as the push service does; then Android runs the service that was started. */
    private void push(Intent intent) {
        // The broadcast is limited to the package and guarded by its C2D_MESSAGE permission. The
        // receiver has to respond by starting C2DMReceiver as a service, whose Intent is then
        // handled directly.
        String pkg = app.getPackageName();
        app.sendBroadcast(intent.setPackage(pkg).addCategory(pkg), pkg + ".permission.C2D_MESSAGE");
        Host.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(C2DMReceiver.class, started).create().handleIntent();
    }

    @Test
    public void c2dmAnswersReachUnityAndMessagesBecomeNotifications() {
        // Each registration answer maps by its extra: registration_id to OnC2DMRegistered,
        // unregistered to OnC2DMUnregistered and error to OnC2DMError, all on the object passed to
        // initialize.
        C2DMReceiver.initialize("Push");
        String registration = "com.google.android.c2dm.intent.REGISTRATION";
        push(new Intent(registration).putExtra("registration_id", "reg-1"));
        push(new Intent(registration).putExtra("unregistered", app.getPackageName()));
        push(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(List.of("Push.OnC2DMRegistered(reg-1)", "Push.OnC2DMUnregistered()",
                "Push.OnC2DMError(SERVICE_NOT_AVAILABLE)"), UnityPlayer.messages);

        // A RECEIVE message of kind like becomes a notification under like's id 2, titled from
        // content_title.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_kind", "like")
                .putExtra("ticker_text", "Liked").putExtra("content_title", "A like").putExtra("content_text", "Hanako"));
        assertEquals("A like", title(2));
    }
}
