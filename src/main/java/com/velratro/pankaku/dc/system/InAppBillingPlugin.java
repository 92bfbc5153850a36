package com.velratro.pankaku.dc.system;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.velratro.pankaku.dc.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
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
				InAppBillingPlugin$UnprocessedInAppNotify.addNotificationId(this, notificationId);
			}
			else {
				Log.w(logTag, "Broadcasted intent with ACTION_NOTIFY doesn't have a expected argument.");
			}
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1);
			int responseInt = intent.getIntExtra("response_code", InAppBillingPlugin$ResponseCode.RESULT_ERROR.ordinal());
			InAppBillingPlugin$BillingRequest sentRequest = (InAppBillingPlugin$BillingRequest)requestsById.get(requestId);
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
		InAppBillingPlugin$BillingRequest request = (InAppBillingPlugin$BillingRequest) pendingRequests.peek();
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
		InAppBillingPlugin$CheckBillingSupported request = new InAppBillingPlugin$CheckBillingSupported(this);
		request.runRequest();
	}

	/**
 * アイテムの購入(非同期)
 * @param productId 商品ID
 */
public void requestPurchase(String productId, String developerPayload)
{
	InAppBillingPlugin$RequestPurchase request = new InAppBillingPlugin$RequestPurchase(this, productId, developerPayload);
	request.runRequest();
}

/**
 * 過去に購入したアイテムリストの取得
 */
public void restoreTransactions(long nonce) 
{
	InAppBillingPlugin$RestoreTransactions request = new InAppBillingPlugin$RestoreTransactions(this, nonce);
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
		InAppBillingPlugin$ConfirmNotifications request = new InAppBillingPlugin$ConfirmNotifications(this, notifyIds);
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
	InAppBillingPlugin$GetPurchaseInformation request = new InAppBillingPlugin$GetPurchaseInformation(this, notifyId, nonce);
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
		ArrayList notifyIds = InAppBillingPlugin$UnprocessedInAppNotify.getNotificationIds(context);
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
			InAppBillingPlugin$UnprocessedInAppNotify.removeNotificationId(context, notificationId);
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

}
