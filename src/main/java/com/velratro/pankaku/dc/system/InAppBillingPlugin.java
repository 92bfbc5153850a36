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
	static LinkedList pendingRequests = new LinkedList();
	/** ID毎のリクエスト */
	static HashMap requestsById = new HashMap();

	/**
	 * サービスのバインドが要求されたときに呼ばれる。
	 * @param intent  バインディング
	 */
	@Override
	public IBinder onBind(Intent intent) {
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
				UnprocessedInAppNotify.addNotificationId(this, notificationId);
			}
			else {
				Log.w(logTag, "Broadcasted intent with ACTION_NOTIFY doesn't have a expected argument.");
			}
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1);
			int responseInt = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			BillingRequest sentRequest = (BillingRequest)requestsById.get(requestId);
			if (null != sentRequest) {
				Log.d(logTag, sentRequest.getClass().getSimpleName() + ": " + responseInt);
				sentRequest.responseCodeReceived(responseInt);
			}
			else {
				Log.e(logTag, "Received a response that has unknown request id from Market service. id=" + requestId);
			}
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
		BillingRequest request = (BillingRequest) pendingRequests.peek();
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
		unityObjectName = objectName;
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
		CheckBillingSupported request = new CheckBillingSupported(this);
		request.runRequest();
	}

	/**
 * アイテムの購入(非同期)
 * @param productId 商品ID
 */
public void requestPurchase(String productId, String developerPayload)
{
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
		JSONObject obj = new JSONObject(param);
		JSONArray jary = obj.getJSONArray("notification_ids");
		String[] notifyIds = new String[jary.length()];
		for(int i=0;i<jary.length();i++) {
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
		Context context = UnityPlayer.currentActivity;
		ArrayList notifyIds = UnprocessedInAppNotify.getNotificationIds(context);
		for (Object notificationIdObj : notifyIds) {
			String notificationId = (String) notificationIdObj;
			try {
				JSONObject obj = new JSONObject();
				obj.put("notification_id", notificationId);

				UnityPlayer.UnitySendMessage(unityObjectName, "ReceiveInAppNotify", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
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

	static abstract class BillingRequest
	{
		protected long requestId;
		protected String requestType;
		final InAppBillingPlugin plugin;

		public BillingRequest(InAppBillingPlugin paramInAppBillingPlugin, String paramString)
		{
			plugin = paramInAppBillingPlugin;
			requestType = paramString;
		}

		/**
		 * @return リクエストID（無い場合は-1）
		 */
		protected abstract long executeRequest()
			throws RemoteException;

		protected final Bundle sendBundleRequest(Bundle paramBundle)
			throws RemoteException
		{
			Bundle localBundle = InAppBillingPlugin.marketService.sendBillingRequest(paramBundle);
			int i = localBundle.getInt("RESPONSE_CODE");
			String str = requestType;
			ResponseCode localResponseCode = ResponseCode.valueOf(i);
			Log.e(InAppBillingPlugin.logTag, "Sync response of [" + str + "] : " + localResponseCode.toString());
			InAppBillingPlugin.notifyReceivedSyncResponceCode(requestType, i);
			return localBundle;
		}

		final boolean bindToMarketService()
		{
			try
			{
				Log.i(InAppBillingPlugin.logTag, "binding to Market billing service");
				Intent localIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
				InAppBillingPlugin localInAppBillingPlugin1 = plugin;
				InAppBillingPlugin localInAppBillingPlugin2 = plugin;
				if (localInAppBillingPlugin1.bindService(localIntent, localInAppBillingPlugin2, 1))
					return true;
				Log.e(InAppBillingPlugin.logTag, "Could not bind to service.");
			}
			catch (SecurityException localSecurityException)
			{
				Log.e(InAppBillingPlugin.logTag, "Security exception: " + localSecurityException);
			}
			reportError("Failed to bind market billing service.");
			return false;
		}

		protected final Bundle createRequestBundle(String paramString)
		{
			Bundle localBundle = new Bundle();
			localBundle.putString("BILLING_REQUEST", paramString);
			localBundle.putInt("API_VERSION", 1);
			localBundle.putString("PACKAGE_NAME", plugin.getPackageName());
			return localBundle;
		}

		protected final void reportError(String paramString)
		{
			String str = requestType;
			InAppBillingPlugin.notifyErrorOccured(str, paramString);
		}

		public void responseCodeReceived(int paramInt)
		{
			ResponseCode localResponseCode = ResponseCode.valueOf(paramInt);
			String str = requestType;
			Log.e(InAppBillingPlugin.logTag, "Async response of [" + str + "] : " + localResponseCode.toString());
			InAppBillingPlugin.notifyAsyncResponceCode(requestType, paramInt);
		}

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
						InAppBillingPlugin.requestsById.put(Long.valueOf(requestId), this);
					}
					try
					{
						plugin.unbindService(plugin);
					}
					catch (IllegalArgumentException localIllegalArgumentException)
					{
						Log.i(InAppBillingPlugin.logTag, "Merket service was already disconnected");
					}
					return true;
				}
				catch (RemoteException localRemoteException)
				{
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
		final InAppBillingPlugin ownerPlugin;

		public CheckBillingSupported(InAppBillingPlugin paramInAppBillingPlugin)
		{
			super(paramInAppBillingPlugin, "CHECK_BILLING_SUPPORTED");
			ownerPlugin = paramInAppBillingPlugin;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, "Process [CheckBillingSupported]");
			sendBundleRequest(createRequestBundle(requestType));
			return -1L;
		}
	}

	static class ConfirmNotifications extends BillingRequest
	{
		final InAppBillingPlugin ownerPlugin;
		final String[] notificationIds;

		public ConfirmNotifications(InAppBillingPlugin paramInAppBillingPlugin, String[] paramArrayOfString)
		{
			super(paramInAppBillingPlugin, "CONFIRM_NOTIFICATIONS");
			ownerPlugin = paramInAppBillingPlugin;
			notificationIds = paramArrayOfString;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, "Send [ConfirmNotifications] to market service. " + notificationIds.toString());
			Bundle localBundle = createRequestBundle("CONFIRM_NOTIFICATIONS");
			localBundle.putStringArray("NOTIFY_IDS", notificationIds);
			return sendBundleRequest(localBundle).getLong("REQUEST_ID", -1L);
		}
	}

	static class GetPurchaseInformation extends BillingRequest
	{
		final InAppBillingPlugin ownerPlugin;
		private String notificationId;
		private long nonce;

		public GetPurchaseInformation(InAppBillingPlugin paramInAppBillingPlugin, String paramString, long paramLong)
		{
			super(paramInAppBillingPlugin, "GET_PURCHASE_INFORMATION");
			ownerPlugin = paramInAppBillingPlugin;
			notificationId = paramString;
			nonce = paramLong;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Object[] arrayOfObject = new Object[2];
			arrayOfObject[0] = notificationId;
			Long localLong = Long.valueOf(nonce);
			arrayOfObject[1] = localLong;
			Log.i(InAppBillingPlugin.logTag, String.format("Send [GetPurchaseInformation] to market service. NotificationId:[%s] Nonce:[%d]", arrayOfObject));
			Bundle localBundle = createRequestBundle("GET_PURCHASE_INFORMATION");
			localBundle.putLong("NONCE", nonce);
			localBundle.putStringArray("NOTIFY_IDS", new String[] { notificationId });
			return sendBundleRequest(localBundle).getLong("REQUEST_ID", -1L);
		}
	}

	static class RequestPurchase extends BillingRequest
	{
		final InAppBillingPlugin ownerPlugin;
		private String productId;
		private String developerPayload;

		public RequestPurchase(InAppBillingPlugin paramInAppBillingPlugin, String paramString1, String paramString2)
		{
			super(paramInAppBillingPlugin, "REQUEST_PURCHASE");
			ownerPlugin = paramInAppBillingPlugin;
			productId = paramString1;
			developerPayload = paramString2;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			String str1 = InAppBillingPlugin.logTag;
			Object[] arrayOfObject = new Object[2];
			arrayOfObject[0] = productId;
			String str2 = developerPayload;
			arrayOfObject[1] = str2;
			Log.i(str1, String.format("Process [RequestPuchase] for launch purchase activity. ProductId:[%s] DeveloperPayload:[%s]", arrayOfObject));
			Activity localActivity = UnityPlayer.currentActivity;
			long l;
			if (localActivity == null)
			{
				Log.e(InAppBillingPlugin.logTag, "Activity context is null.");
				reportError("Activity context is null.");
				l = -1L;
			}
			else
			{
				Bundle localBundle = createRequestBundle("REQUEST_PURCHASE");
				String str3 = productId;
				localBundle.putString("ITEM_ID", str3);
				if ((null != developerPayload) && (!"null".equals(developerPayload)))
				{
					String str4 = developerPayload;
					localBundle.putString("DEVELOPER_PAYLOAD", str4);
				}
				Bundle localBundle2 = sendBundleRequest(localBundle);
				PendingIntent localPendingIntent = (PendingIntent)localBundle2.getParcelable("PURCHASE_INTENT");
				if (localPendingIntent == null)
				{
					Log.e(InAppBillingPlugin.logTag, "Error with requestPurchase");
					reportError("Error with requestPurchase. Failed to request to market service.");
					l = -1L;
				}
				else
				{
					try
					{
						Intent localIntent = new Intent();
						Class[] arrayOfClass = new Class[5];
						arrayOfClass[0] = IntentSender.class;
						arrayOfClass[1] = Intent.class;
						Class localClass1 = Integer.TYPE;
						arrayOfClass[2] = localClass1;
						arrayOfClass[3] = Integer.TYPE;
						Class localClass2 = Integer.TYPE;
						arrayOfClass[4] = localClass2;
						Method localMethod = localActivity.getClass().getMethod("startIntentSender", arrayOfClass);
						Object[] arrayOfObject2 = new Object[5];
						arrayOfObject2[0] = localPendingIntent.getIntentSender();
						arrayOfObject2[1] = localIntent;
						arrayOfObject2[2] = Integer.valueOf(0);
						arrayOfObject2[3] = Integer.valueOf(0);
						arrayOfObject2[4] = Integer.valueOf(0);
						localMethod.invoke(localActivity, arrayOfObject2);
					}
					catch (Exception localException)
					{
						Log.e(InAppBillingPlugin.logTag, "error starting activity", localException);
						reportError("Failed to starting market activity.");
					}
					l = localBundle2.getLong("REQUEST_ID", -1L);
				}
			}
			return l;
		}
	}

	enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int paramInt)
		{
			ResponseCode[] arrayOfResponseCode = values();
			// 範囲外のレスポンスコードはRESULT_ERROR
			if ((paramInt < 0) || (arrayOfResponseCode.length <= paramInt))
				return RESULT_ERROR;
			return arrayOfResponseCode[paramInt];
		}
	}

	static class RestoreTransactions extends BillingRequest
	{
		final InAppBillingPlugin ownerPlugin;
		long nonce;

		public RestoreTransactions(InAppBillingPlugin paramInAppBillingPlugin, long paramLong)
		{
			super(paramInAppBillingPlugin, "RESTORE_TRANSACTIONS");
			ownerPlugin = paramInAppBillingPlugin;
			nonce = paramLong;
		}

		@Override
		protected final long executeRequest()
			throws RemoteException
		{
			Log.i(InAppBillingPlugin.logTag, "Send [RestoreTransactions] to market service. ");
			Bundle localBundle = createRequestBundle("RESTORE_TRANSACTIONS");
			localBundle.putLong("NONCE", nonce);
			return sendBundleRequest(localBundle).getLong("REQUEST_ID", -1L);
		}
	}

	static class UnprocessedInAppNotify {

		private UnprocessedInAppNotify(){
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
}
