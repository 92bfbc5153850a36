/*
 * Connects a Unity game to the Market in-app billing service, using API version 1. Each public
 * request method builds a BillingRequest subclass. If a service binder is held, the request is
 * sent at once; otherwise it binds and waits in pendingRequests until onServiceConnected runs it.
 * Synchronous response codes, later RESPONSE_CODE broadcasts (matched through requestsById),
 * purchase-state data and errors are all forwarded as JSON strings to the Unity object named in
 * unityObjectName. Broadcasts reach onStart through the static onReceive, which starts this
 * service. IN_APP_NOTIFY ids are kept in a private file by UnprocessedInAppNotify until
 * checkInAppNotify hands them to Unity. The static fields are shared by every instance and
 * request.
 */
package com.velratro.pankaku.dc.system;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.velratro.pankaku.dc.Log;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPlugin extends Service implements ServiceConnection {

	static final String logTag = InAppBillingPlugin.class.getSimpleName();
    
	/** [アプリ側オブジェクト名] */
	static String unityObjectName = "Has not been set.";
	
	/** Marketサービス  */
	static IMarketBillingService marketService = null;
	
	/** 保留中のリクエスト */
	static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/** ID毎のリクエスト */
	static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

	/**
	 * サービスのバインドが要求されたときに呼ばれる。
	 * @param intent  バインディング
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service. It is only driven by
		// startService calls.
		return null;
	}
	
	
	/**
	 * サービスの生成時
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(logTag, "Service created");
	}
	

	/**
	 * サービスの破棄時
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(logTag, "Service destroyed");
	}

	/**
	 * サービスが開始されたときに呼ばれる
	 * @param intent 受信したインテント
	 * @param startId 開始ID
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		// Each start handles one broadcast intent, then calls stopSelf(startId), which stops the
		// service only if no later start has arrived.
		Log.d(logTag, "Service started id=" + startId);
		// 受信したインテントを処理
		String action = intent.getAction();
		Log.d(logTag, "Handle received intent. action=" + action);
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			if (null != signedData && null != signature) {
				try {
					// 購入状態の報告
					JSONObject obj = new JSONObject();
					obj.put("singed_data", signedData);
					obj.put("signature", signature);
					// UnitySendMessage is a native call, so the UnsatisfiedLinkError catch covers
					// starts where the Unity native library is not loaded. The data is then only
					// printed, not delivered.
					UnityPlayer.UnitySendMessage(unityObjectName, "ReceivePurchaseStateChanged", obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			} else {
				Log.w(logTag, "Broadcasted intent with ACTION_PURCHASE_STATE_CHANGED doesn't have expected arguments.");
			}
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			String notificationId = intent.getStringExtra("notification_id");
			Log.i(logTag, "notificationId: " + notificationId);
			if (notificationId != null) {
				// The id is stored in a file instead of being sent to Unity, so checkInAppNotify
				// can deliver it later.
				UnprocessedInAppNotify.addNotificationId(this, notificationId);
			}
			else {
				Log.w(logTag, "Broadcasted intent with ACTION_NOTIFY doesn't have a expected argument.");
			}
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing id defaults to -1, which is never a key because runIfConnected stores only
			// ids >= 0, so it is logged as unknown.
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing code defaults to RESULT_ERROR's ordinal, 6.
			int responseInt = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			BillingRequest sentRequest = requestsById.get(requestId);
			if (null != sentRequest) {
				Log.d(logTag, sentRequest.getClass().getSimpleName() + ": " + responseInt);
				sentRequest.responseCodeReceived(responseInt);
			}
			else {
				Log.e(logTag, "Received a response that has unknown request id from Market service. id=" + requestId);
			}
			// Removed even when unknown, since each stored id expects exactly one asynchronous
			// response.
			requestsById.remove(requestId);
		}
		else {
			Log.w(logTag, "unexpected action: " + action);
		}

		stopSelf(startId);
	}

	/**
	 * マーケットサービスへの接続完了後
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d(logTag, "Billing service connected");
		// インターフェース取得
		marketService = IMarketBillingService.Stub.asInterface(binder);
		// peek keeps the request queued until it actually runs. Only the head is attempted per
		// connection callback.
		BillingRequest request = pendingRequests.peek();
		if (null != request) {
			// とりあえずリクエスト実行
			if (request.runIfConnected()) {
				pendingRequests.remove();
			}
			else {
				// もし実行できないならリバインド。次のリクエストの先頭からもう一度
				request.bindToMarketService();
			}
		}
	}

	/**
	 * マーケットサービスの接続解除
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(logTag, "Billing service disconnected");
		// Clearing the binder makes the next runRequest bind again instead of sending.
		marketService = null;
	}

	/*******************************************************************
	 * 
	 * Activityからのメソッド
	 * 
	 *******************************************************************/
	
	/**
	 * オブジェクト名を設定
	 * @param objectName アプリ側オブジェクト名
	 */
	public void initialize(final String objectName){
		// Must be called before any request: the name is used for every Unity message, and the
		// base context is needed for bindService and getPackageName.
		unityObjectName = objectName;
		// ContextWrapper accepts a base context only once, so a second initialize on the same
		// instance throws IllegalStateException.
		attachBaseContext(UnityPlayer.currentActivity);
	}

	/*************************************************************************
	 * 
	 * Dalvikブリッジメソッド
	    *
	    *************************************************************************/

	/**
	 * 課金サービスのサポート確認
	 */
	public void checkBillingSupported() {
		// Only a synchronous response code results, because executeRequest returns -1 and nothing
		// is stored in requestsById.
		CheckBillingSupported request = new CheckBillingSupported(this);
		request.runRequest();
	}

	/**
 * アイテムの購入(非同期)
 * @param productId 商品ID
 */
public void requestPurchase(String productId, String developerPayload)
{
	// A developerPayload of null or the literal string "null" is left out of the request bundle.
	RequestPurchase request = new RequestPurchase(this, productId, developerPayload);
	request.runRequest();
}

/**
 * 過去に購入したアイテムリストの取得
 */
public void restoreTransactions(long nonce) 
{
	RestoreTransactions request = new RestoreTransactions(this, nonce);
	request.runRequest();
}

/**
 * 未コンファーム商品のコンファーム
 * @param param 未コンファーム商品のIDリスト（JSON）
 */
public void confirmNotification(String param) 
{
	try {
		// Expects, for example, {"notification_ids":["a","b"]}. Malformed JSON is printed and no
		// request is sent.
		JSONObject obj = new JSONObject(param);
		JSONArray jary = obj.getJSONArray("notification_ids");
		String[] notifyIds = new String[jary.length()];
		for(int i=0;i<jary.length();i++) {
			// Each array element must be a string for this cast to succeed.
			notifyIds[i] = (String)jary.get(i);
		}
		ConfirmNotifications request = new ConfirmNotifications(this, notifyIds);
		request.runRequest();
	} catch (JSONException e) {
		e.printStackTrace();
	}
}

/**
 * アイテムの購入状態（返金等を含む）
 * @param notifyId 通知ID
 */
public void getPurchaseInformation(final String notifyId, long nonce)
{
	// Sends a single notification id, wrapped as a one-element NOTIFY_IDS array.
	GetPurchaseInformation request = new GetPurchaseInformation(this, notifyId, nonce);
	request.runRequest();
}

    
    /*******************************************************************
	 * 
	 * Marketサービス連携メソッド
	 * 
	 *******************************************************************/

	/**
	 * 同期的なメソッド呼び出し時のリクエストのレスポンス
	 * @param api トランザクション種類名
	 * @param responseCode レスポンスコード
	 */
	static void notifyReceivedSyncResponceCode(String api, int responseCode) {
		// Sends, for example, {"api":"REQUEST_PURCHASE","response_code":0} to
		// ReceiveSyncResponceCode right after sendBillingRequest returns.
		try {
			// 同期的なメソッド呼び出し時のリクエストのレスポンス
			JSONObject obj = new JSONObject();
			obj.put("api", api);
			obj.put("response_code", responseCode);
	   		UnityPlayer.UnitySendMessage(unityObjectName, "ReceiveSyncResponceCode", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * 非同期的なリクエストのレスポンス
	 * @param api トランザクション種類名
	 * @param responseCode レスポンスコード
	 */
	static void notifyAsyncResponceCode(String api, int responseCode) {
		// Same JSON shape as the synchronous report, but sent to ReceiveAsyncResponceCode when a
		// RESPONSE_CODE broadcast matches a stored request.
		try {
			// 非同期的なリクエストのレスポンス
			JSONObject obj = new JSONObject();
			obj.put("api", api);
			obj.put("response_code", responseCode);

			UnityPlayer.UnitySendMessage(unityObjectName, "ReceiveAsyncResponceCode", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * エラーをアプリ側へ通知
	 * @param request リクエスト種類名
     * @param errorMsg エラーメッセージ
	 */
	static void notifyErrorOccured(String request, String errorMsg) {
		try {
			// エラーメッセージ
			JSONObject obj = new JSONObject();
			obj.put("api", request);
			obj.put("error_message", errorMsg);

			UnityPlayer.UnitySendMessage(unityObjectName, "ErrorOccured", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
	// 前回取得分の InappNotify が残っていないかチェックする
	public void checkInAppNotify() {
		// The current Unity activity serves as the context for reading and rewriting the stored id
		// file.
		Context context = UnityPlayer.currentActivity;
		ArrayList<String> notifyIds = UnprocessedInAppNotify.getNotificationIds(context);
		// Iterates over a copy, so removing ids inside the loop does not disturb it.
		for (String notificationId : notifyIds) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("notification_id", notificationId);

				UnityPlayer.UnitySendMessage(unityObjectName, "ReceiveInAppNotify", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
			// Removed even when the send threw, so each stored id is handed to Unity at most once.
			UnprocessedInAppNotify.removeNotificationId(context, notificationId);
			Log.d(logTag, "Notified to Unity. notification_id=" + notificationId);
		}
	}
	
	// ******* BroadcastReceiver からのアクセス対応部分 *****
	static public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "Received broadcast intent. action=" + intent.getAction());
		// アプリ側が生きてるかにかかわらず、とりあえずサービス立ち上げるようにする
        intent.setClass(context, InAppBillingPlugin.class);
        context.startService(intent);
    }

	/**
	 * Base of every billing call. runRequest calls runIfConnected, which calls the subclass's
	 * executeRequest, which sends its bundle through sendBundleRequest. requestType names the call
	 * in every report to Unity.
	 */
	static abstract class BillingRequest
	{
		/**
		 * The id returned by executeRequest; -1 when no asynchronous response is expected.
		 */
		protected long requestId;
		protected String requestType;
		final InAppBillingPlugin plugin;

		public BillingRequest(InAppBillingPlugin plugin, String requestType)
		{
			this.plugin = plugin;
			this.requestType = requestType;
		}

		/**
		 * @return リクエストID（無い場合は-1）
		 */
		protected abstract long executeRequest()
			throws RemoteException;

		/**
		 * Called only from executeRequest under runIfConnected, after marketService was checked as
		 * non-null. Every synchronous code is reported to Unity here, before the subclass reads
		 * the rest of the response.
		 */
		protected final Bundle sendBundleRequest(Bundle request)
			throws RemoteException
		{
			Bundle response = InAppBillingPlugin.marketService.sendBillingRequest(request);
			// Bundle.getInt returns 0 for a missing key, which maps to RESULT_OK.
			int responseCode = response.getInt("RESPONSE_CODE");
			Log.e(InAppBillingPlugin.logTag, "Sync response of [" + requestType + "] : " + ResponseCode.valueOf(responseCode));
			InAppBillingPlugin.notifyReceivedSyncResponceCode(requestType, responseCode);
			return response;
		}

		/**
		 * True means the bind has started; the binder arrives later in onServiceConnected. On
		 * failure the error is reported to Unity.
		 */
		final boolean bindToMarketService()
		{
			try
			{
				Log.i(InAppBillingPlugin.logTag, "binding to Market billing service");
				Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
				// The plugin serves both as the binding context and as the ServiceConnection that
				// receives the binder.
				if (plugin.bindService(intent, plugin, Context.BIND_AUTO_CREATE))
					return true;
				Log.e(InAppBillingPlugin.logTag, "Could not bind to service.");
			}
			catch (SecurityException e)
			{
				Log.e(InAppBillingPlugin.logTag, "Security exception: " + e);
			}
			reportError("Failed to bind market billing service.");
			return false;
		}

		protected final Bundle createRequestBundle(String method)
		{
			Bundle bundle = new Bundle();
			bundle.putString("BILLING_REQUEST", method);
			// Every request bundle is built here with API_VERSION 1 and this app's package name.
			bundle.putInt("API_VERSION", 1);
			bundle.putString("PACKAGE_NAME", plugin.getPackageName());
			return bundle;
		}

		protected final void reportError(String errorMsg)
		{
			InAppBillingPlugin.notifyErrorOccured(requestType, errorMsg);
		}

		public void responseCodeReceived(int responseCode)
		{
			Log.e(InAppBillingPlugin.logTag, "Async response of [" + requestType + "] : " + ResponseCode.valueOf(responseCode));
			InAppBillingPlugin.notifyAsyncResponceCode(requestType, responseCode);
		}

		/**
		 * Returns true once the request has been sent, even when no id came back or unbinding
		 * failed. Returns false when there is no binder or the service threw.
		 */
		public boolean runIfConnected()
		{
			Log.d(InAppBillingPlugin.logTag, getClass().getSimpleName());
			if (null != InAppBillingPlugin.marketService)
			{
				try
				{
					requestId = executeRequest();
					Log.d(InAppBillingPlugin.logTag, "request id: " + requestId);
					if (requestId >= 0L)
					{
						// A negative id means no asynchronous reply is awaited, so nothing is
						// registered.
						InAppBillingPlugin.requestsById.put(requestId, this);
					}
					try
					{
						// Unbinds after every send; asynchronous replies arrive as broadcasts, not
						// through the binding. unbindService throws IllegalArgumentException when
						// the connection is not registered.
						plugin.unbindService(plugin);
					}
					catch (IllegalArgumentException e)
					{
						Log.i(InAppBillingPlugin.logTag, "Merket service was already disconnected");
					}
					return true;
				}
				catch (RemoteException e)
				{
					// After a crash, runRequest sees false and binds again, so the request is
					// queued and retried.
					InAppBillingPlugin.marketService = null;
					Log.w(InAppBillingPlugin.logTag, "Billing service crashed");
					reportError("Billing service crashed.");
				}
			}
			return false;
		}

		/**
		 * @return true:成功した場合 false:リクエストを送信できない場合
		 */
		public boolean runRequest()
		{
			// Returns false only when binding fails, in which case the request is dropped and not
			// queued.
			if (!runIfConnected())
			{
				if (bindToMarketService())
					InAppBillingPlugin.pendingRequests.add(this);
				else
					return false;
			}
			return true;
		}
	}

	static class CheckBillingSupported extends BillingRequest
	{
		public CheckBillingSupported(InAppBillingPlugin plugin)
		{
			super(plugin, "CHECK_BILLING_SUPPORTED");
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, "Process [CheckBillingSupported]");
			sendBundleRequest(createRequestBundle(requestType));
			// -1 keeps this request out of requestsById.
			return -1L;
		}
	}

	static class ConfirmNotifications extends BillingRequest
	{
		final String[] notificationIds;

		public ConfirmNotifications(InAppBillingPlugin plugin, String[] notificationIds)
		{
			super(plugin, "CONFIRM_NOTIFICATIONS");
			this.notificationIds = notificationIds;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, "Send [ConfirmNotifications] to market service. " + notificationIds.toString());
			Bundle bundle = createRequestBundle("CONFIRM_NOTIFICATIONS");
			bundle.putStringArray("NOTIFY_IDS", notificationIds);
			return sendBundleRequest(bundle).getLong("REQUEST_ID", -1L);
		}
	}

	static class GetPurchaseInformation extends BillingRequest
	{
		private String notificationId;
		private long nonce;

		public GetPurchaseInformation(InAppBillingPlugin plugin, String notificationId, long nonce)
		{
			super(plugin, "GET_PURCHASE_INFORMATION");
			this.notificationId = notificationId;
			this.nonce = nonce;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, String.format("Send [GetPurchaseInformation] to market service. NotificationId:[%s] Nonce:[%d]", notificationId, nonce));
			Bundle bundle = createRequestBundle("GET_PURCHASE_INFORMATION");
			bundle.putLong("NONCE", nonce);
			bundle.putStringArray("NOTIFY_IDS", new String[] { notificationId });
			return sendBundleRequest(bundle).getLong("REQUEST_ID", -1L);
		}
	}

	static class RequestPurchase extends BillingRequest
	{
		private String productId;
		private String developerPayload;

		public RequestPurchase(InAppBillingPlugin plugin, String productId, String developerPayload)
		{
			super(plugin, "REQUEST_PURCHASE");
			this.productId = productId;
			this.developerPayload = developerPayload;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, String.format("Process [RequestPuchase] for launch purchase activity. ProductId:[%s] DeveloperPayload:[%s]", productId, developerPayload));
			// The purchase screen is launched from the current Unity activity; without one, no
			// request is sent and -1 is returned.
			Activity activity = UnityPlayer.currentActivity;
			long id;
			if (activity == null)
			{
				Log.e(InAppBillingPlugin.logTag, "Activity context is null.");
				reportError("Activity context is null.");
				id = -1L;
			}
			else
			{
				Bundle request = createRequestBundle("REQUEST_PURCHASE");
				request.putString("ITEM_ID", productId);
				if ((null != developerPayload) && (!"null".equals(developerPayload)))
				{
					request.putString("DEVELOPER_PAYLOAD", developerPayload);
				}
				Bundle response = sendBundleRequest(request);
				PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
				if (purchaseIntent == null)
				{
					Log.e(InAppBillingPlugin.logTag, "Error with requestPurchase");
					reportError("Error with requestPurchase. Failed to request to market service.");
					id = -1L;
				}
				else
				{
					try
					{
						// Calls startIntentSender(IntentSender, Intent, flagsMask, flagsValues,
						// extraFlags) by reflection with zero flags.
						Method startIntentSender = activity.getClass().getMethod("startIntentSender",
								IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE);
						startIntentSender.invoke(activity, purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
					}
					catch (Exception e)
					{
						Log.e(InAppBillingPlugin.logTag, "error starting activity", e);
						reportError("Failed to starting market activity.");
					}
					// The id is still returned after a launch failure, so the asynchronous
					// response is still tracked.
					id = response.getLong("REQUEST_ID", -1L);
				}
			}
			return id;
		}
	}

	/**
	 * Market codes map to ordinals 0 through 6, so the order of constants must not change.
	 */
	enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int code)
		{
			ResponseCode[] codes = values();
			// 範囲外のレスポンスコードはRESULT_ERROR
			if ((code < 0) || (codes.length <= code))
				return RESULT_ERROR;
			return codes[code];
		}
	}

	static class RestoreTransactions extends BillingRequest
	{
		long nonce;

		public RestoreTransactions(InAppBillingPlugin plugin, long nonce)
		{
			super(plugin, "RESTORE_TRANSACTIONS");
			this.nonce = nonce;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, "Send [RestoreTransactions] to market service. ");
			Bundle bundle = createRequestBundle("RESTORE_TRANSACTIONS");
			bundle.putLong("NONCE", nonce);
			return sendBundleRequest(bundle).getLong("REQUEST_ID", -1L);
		}
	}

	/**
	 * Keeps notification ids in a private file, cached in memory after the first load. Every
	 * access holds lock.
	 */
	static class UnprocessedInAppNotify {

		private UnprocessedInAppNotify(){
		}

		private final static String fileName =
				InAppBillingPlugin.class.getPackage().getName() + ".unprocessed_in_app_notify";

		/**
		 * Null until the first load. After that the file is never read again, so this set is the
		 * working copy.
		 */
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
				// A missing file is the normal empty case and is silent. Other failures are
				// printed. Either way an empty set is used, which is written over the file on the
				// next change.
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
				// HashSet.add returns false for a duplicate id, so the file is not rewritten.
				if (notificationIds.add(notificationId)) {
					try {
						// The whole set is rewritten on every change.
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

		public static ArrayList<String> getNotificationIds(Context context) {
			synchronized (lock) {
				HashSet notificationIds = loadNotificationIds(context);
				// Returns a copy, so callers iterate without holding the lock.
				return new ArrayList<String>(notificationIds);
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
}
