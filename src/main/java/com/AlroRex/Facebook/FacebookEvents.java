/*
 * Turns the results of the SDK's asynchronous requests and dialogs into Unity messages. Each
 * message goes to the GameObject named by FacebookPlugin.FACEBOOK_EVENT, with a method name for
 * each outcome. FacebookPlugin creates a fresh listener for every call, and the listeners hold no
 * fields of their own. The login and logout listeners also keep the stored session in step through
 * SessionStore, using the Facebook object and application context that FacebookPlugin keeps in
 * static fields, so its init must have run first. Error callbacks forward the exception message as
 * the payload.
 */
package com.AlroRex.Facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AlroRex.AsyncFacebookRunner;
import com.facebook.android.AlroRex.DialogError;
import com.facebook.android.AlroRex.Facebook;
import com.facebook.android.AlroRex.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEvents {
	/**
	 * Handles the reply to the "me" request. Both fields are read before either message is sent,
	 * so Unity gets both name and id. If either key is absent or the body is not JSON, it gets
	 * neither and receives only onGetPlayerDidError with the parse message.
	 */
	public final static class PlayerRequestListener implements
			AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			Log.i("aaaaaaaa", response);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				String name = jsonObject.getString("name");
				String id = jsonObject.getString("id");
		
				// The name goes first and the id second, as two separate messages, so a receiver
				// that needs both must wait for the second.
				UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerNameDidComplete", name);
				UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerIdDidComplete", id);
			} catch (JSONException e) {
				UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerDidError", "JSON Error in response: " + e.getMessage());

			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerDidError", e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerDidError", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerDidError", e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetPlayerDidError", e.getMessage());
		}

	}
	
	/**
	 * Passes the friends reply to Unity untouched, as raw JSON text, and leaves parsing to the
	 * receiver.
	 */
	public final static class FriendsRequestListener implements
			AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetFriendsDidComplete", response);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetFriendsDidError", e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetFriendsDidError", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetFriendsDidError", e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onGetFriendsDidError", e.getMessage());
		}

	}

	/**
	 * Only completion is handled here; the other callbacks come from BaseRequestListener.
	 */
	public final static class LogoutRequestListener  extends  BaseRequestListener {
		@Override
		public void onComplete(String response, Object state) {
	        // The finish message is sent before the stored session is cleared.
	        UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onLogoutDidFinish", "");
	        
	        // Remove saved authorization information if it exists
	        SessionStore.clear(FacebookPlugin.getContext());
		}
	}
	

	/**
	 * Shared by every direct POST in FacebookPlugin: the feed post and both photo uploads. The
	 * response body is ignored, and success is reported with an empty payload.
	 */
	public final static class RequestDialogListener implements
			AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidComplete", "");
		}

		@Override
		public void onIOException(IOException e, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			 UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", e.getMessage());
		}

	}

	public static final class PostDialogListener implements  Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // A completed dialog counts as a post only when the bundle holds a post_id. A
            // completion without one is reported on the error path, not as a cancel.
            final String postId = values.getString("post_id");
            
            if (postId != null) {
            	UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidComplete", "");
            } else {
                  UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", "No wall post made");
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", e.getMessage());
        }

        @Override
        public void onError(DialogError e) {
            UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidError", e.getMessage());
        }

        @Override
        public void onCancel() {
        	// Cancel has its own message with an empty payload, separate from errors.
        	UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onPostDidCancel", "");
        }



  }

	 public final static class LoginDialogListener implements Facebook.DialogListener {
		 
	        @Override
	        public void onComplete(Bundle values) {
	        	// Success is announced first, then the new session is persisted through
	        	// SessionStore so that FacebookPlugin.init can restore it on a later start.
	        	UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onLoginDidSuccess", "");
	        	
	        	SessionStore.save(FacebookPlugin.getFacebook(), FacebookPlugin.getContext());
	        }

	      
			@Override
			public void onFacebookError(FacebookError error) {
	        	 UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onLoginDidError", error.getMessage());
				
			}

			@Override
			public void onError(DialogError error) {
	        	 UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onLoginDidError", error.getMessage());
				
			}

			@Override
			public void onCancel() {
				 UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onLoginDidCancel", "Action Canceled");
			}

	    }

	 /**
	  * FacebookPlugin.logout calls this synchronously before starting the asynchronous logout
	  * request, so onLogoutDidBegin comes before any onLogoutDidFinish from that request.
	  */
	 public static final void onLogoutBegin() {
        UnityPlayer.UnitySendMessage(FacebookPlugin.FACEBOOK_EVENT,"onLogoutDidBegin", "");
	 }

}
