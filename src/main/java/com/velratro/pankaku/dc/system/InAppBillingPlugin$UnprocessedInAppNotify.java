package com.velratro.pankaku.dc.system;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

class InAppBillingPlugin$UnprocessedInAppNotify {

	private InAppBillingPlugin$UnprocessedInAppNotify(){
	}
	
	private final static String fileName =
			InAppBillingPlugin.class.getPackage().getName() + ".unprocessed_in_app_notify";
	
	private static HashSet notificationIdSet = null;
	
	private static Object lock = new Object();
	
	private static HashSet loadNotificationIds(Context context) {
		if (notificationIdSet != null) {
			return notificationIdSet;
		}
		
		try {
			FileInputStream fis;
			fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			notificationIdSet = (HashSet)ois.readObject();
			ois.close();
		}
		catch (Exception e) {
			if ( !(e instanceof FileNotFoundException)) {
				e.printStackTrace();
			}
			notificationIdSet = new HashSet();
		}
		
		return notificationIdSet;
	}
	
	public static void addNotificationId(Context context, String notificationId) {
		synchronized (lock) {
			HashSet notificationIds = loadNotificationIds(context);
			if (notificationIds.add(notificationId)) {
				try {
					FileOutputStream fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(notificationIds);
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static ArrayList getNotificationIds(Context context) {
		synchronized (lock) {
			HashSet notificationIds = loadNotificationIds(context);
			return new ArrayList(notificationIds);
		}
	}
	
	public static void removeNotificationId(Context context, String notificationId) {
		synchronized (lock) {
			HashSet notificationIds = loadNotificationIds(context);
			if (notificationIds.remove(notificationId)) {
				try {
					FileOutputStream fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(notificationIds);
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
