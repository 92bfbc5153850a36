/*
 * Connects C2DM push messaging to a Unity game. Static methods called from Unity register or
 * unregister the device and keep the sender ID in private SharedPreferences. Callbacks invoked by
 * the messaging framework show a notification for each incoming message and forward registration
 * results and errors to a named GameObject through UnitySendMessage. The constructor passes
 * whatever senderId holds at that moment, so setSenderId should load it first, and initialize sets
 * the GameObject that the callbacks address.
 */
package com.velratro.pankaku.dc.system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;

import com.velratro.pankaku.dc.Log;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.unity3d.player.UnityPlayer;

/**
 * C2DMによって送られてきたメッセージを受け取るレシーバー
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	private static final String tag = C2DMReceiver.class.getSimpleName();
	/**
	 * The package name doubles as the SharedPreferences file name that register, unregister and
	 * setSenderId share.
	 */
	private static final String packageName = C2DMReceiver.class.getPackage().getName();
	/**
	 * Googleからの発行されたC2DM通信用の送信者IDを保持する。
	 */
	private static String senderId = "Has not been set.";
	/**
	 * メッセージ送信先のGameObjectの名前を保持する。
	 */
	private static String unityTargetName = "Has not been set.";

	/**
	 * 保持している送信者IDをsuper()に渡す。
	 */
	public C2DMReceiver() {
		// The static field is read at construction time, so the placeholder text is passed unless
		// setSenderId ran earlier in this process.
		super(senderId);
	}

	/**
	 * AndroidManifest.xmlに記述された【パッケージ名 + ".permission.C2D_MESSAGE"】と
	 * いう表記と同じ権限が設定されているかを確認する。
	 * 
	 * <pre>
	 * 1. C2DM端末登録時
	 * 2. C2DM登録解除時
	 * のタイミングで呼ばれる。
	 * 
	 * もし、AndroidManifest.xmlに新しいパッケージ名にマッチするC2D_MESSAGEの
	 * 権限が設定されていない場合は、logcatに警告のメッセージが出力され、
	 * 登録・登録解除は行われない。
	 * </pre>
	 * 
	 * @return 
	 * 		true: C2D_MESSAGEの権限が設定されている。
	 * 		false: C2D_MESSAGEの権限が設定されていない。
	 */
	private static boolean hasC2dmPermission() {
		// For package com.example.game this checks com.example.game.permission.C2D_MESSAGE against
		// the current process's pid and uid.
		final String permissionName = UnityPlayer.currentActivity.getPackageName() + ".permission.C2D_MESSAGE";
		final int checkedResult = UnityPlayer.currentActivity.checkPermission(permissionName, Process.myPid(), Process.myUid());
		
		// Any value other than PERMISSION_GRANTED is treated as not granted.
		if (checkedResult != PackageManager.PERMISSION_GRANTED) {
			Log.w(tag, String.format("Required permission [%s] is not set. Please check AndroidManifest.xml and rebuild it.", permissionName));
			return false;
		}
		
		return true;
	}

	/**
	 * Until this is called, onError, onRegistered and onUnregistered address the placeholder name.
	 */
	public static void initialize(String targetName){
		unityTargetName = targetName;
	}

	/**
	 * GoogleのC2DMサーバーに接続し、新しく端末をサーバーに認証して貰う。
	 * 
	 * @param senderId
	 * 		Googleから発行されたC2DM認証用の送信者ID
	 * @see #setSenderId(Context)
	 */
	public static void register(String senderId) {
		if (hasC2dmPermission() == false) { return; }

		C2DMessaging.register(UnityPlayer.currentActivity, senderId);
		Log.i(tag, "Called C2DMessaging.register()");


		// The ID is stored after the register request so setSenderId can restore it later; commit
		// writes synchronously.
		SharedPreferences.Editor pref = UnityPlayer.currentActivity.getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
		pref.putString("sender_id", senderId);
		pref.commit();
	}

	/**
	 * sender_idを保存しているSharedPreferencesからデータを取得し、フィールド変数に保持する。
	 * 
	 * @param context 
	 * 		fieldの値を設定するのに必要なアプリケーションのコンテキスト
	 */
	public static void setSenderId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		// If register never stored an ID, or unregister removed it, senderId becomes this fallback
		// text.
		senderId = pref.getString("sender_id", "not registerd.");
	}

	/**
	 * C2DMServerに登録した端末を抹消する。
	 * 
	 * @see #hasC2dmPermission()
	 */
	public static void unregister() {
		if (hasC2dmPermission() == false) { return; }

		C2DMessaging.unregister(UnityPlayer.currentActivity);
		Log.i(tag, "Called C2DMessaging.unregister()");

		SharedPreferences.Editor pref = UnityPlayer.currentActivity.getSharedPreferences(packageName, Context.MODE_PRIVATE).edit();
		pref.remove("sender_id");
		pref.commit();

	}

	/**
	 * 受信したメッセージから通知を表示する。
	 */
	@Override
	protected final void onMessage(Context context, Intent intent) {
		String messageKind, tickerText, contentTitle, contentText;
		// パラメーターの取り出し
		messageKind = intent.getStringExtra("message_kind");
		tickerText = intent.getStringExtra("ticker_text");
		contentTitle = intent.getStringExtra("content_title");
		contentText = intent.getStringExtra("content_text");
		// Any missing extra arrives as null and is logged and passed on unchanged.
		Log.i(tag, String.format("onMessage() messageKind=%s tickerText=%s contentTitle=%s contentText=%s", messageKind, tickerText, contentTitle, contentText));

		// スマートフォンの通知エリアに通知メッセージを表示。
		NotificationPlugin.setNotification(context, 0, messageKind, tickerText, contentTitle, contentText);
	}

	/**
	 * @param context
	 * @param errorId
	 * 		エラーID。Unity側にそのまま渡される。
	 */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(tag, "onError() errorId=" + errorId);

		try {
			// UnitySendMessage goes through native code; if it is not linked, the
			// UnsatisfiedLinkError is only printed and the callback returns normally.
			UnityPlayer.UnitySendMessage(unityTargetName, "OnC2DMError", errorId);
		} catch(UnsatisfiedLinkError e) {	
			e.printStackTrace();
		}
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i(tag, "onRegistered() registrationId: " + registrationId);

		try {
            UnityPlayer.UnitySendMessage(unityTargetName, "OnC2DMRegistered", registrationId);
		} catch(UnsatisfiedLinkError e) {
			e.printStackTrace();
        }
	}

	@Override
	public void onUnregistered(Context context) {
		Log.i(tag, "onUnregistered()");

		try {
			// An empty string is sent because this event carries no payload.
			UnityPlayer.UnitySendMessage(unityTargetName, "OnC2DMUnregistered", "");
		} catch(UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
	}
}
