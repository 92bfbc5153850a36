/*
 * Exposes Facebook login, logout, posting and profile queries as methods Unity calls on an
 * instance, and leaves every result to the listeners in FacebookEvents. init must run before
 * anything else. It fills the static Facebook object and application context that the other
 * methods and the listeners read, and reloads any saved session. Login and both feed methods move
 * their work to the UI thread with runOnUiThread, while the photo uploads and profile queries
 * start their request on the caller's thread. Three of the four posting methods do nothing, and
 * send no message, when the session is not valid.
 */
package com.AlroRex.Facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.AlroRex.AsyncFacebookRunner;
import com.facebook.android.AlroRex.Facebook;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

public class FacebookPlugin {
	
	/**
	 * Name of the Unity GameObject that receives every message FacebookEvents sends.
	 */
	public static final String FACEBOOK_EVENT = "FacebookEventManager";
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	
	private Activity activity;
	/**
	 * The only permission requested at login.
	 */
	private static final String[] FACEBOOK_PERMISSION = new String[] {"publish_stream"};
	/**
	 * Static so that FacebookEvents can reach it through getFacebook; it stays null until init
	 * runs.
	 */
	private static Facebook facebook = null;
	private static Context context;
	
	void init(String ID_APP){
		activity = UnityPlayer.currentActivity;
		// Application-level context, used by SessionStore and by the logout request.
		context = UnityPlayer.currentActivity.getApplication();
		facebook = new Facebook(ID_APP);
		// Restoring right after construction lets isLoggedIn report true on a fresh start when a
		// saved session is still valid.
		SessionStore.restore(facebook, context);
	}
	
	public boolean isLoggedIn(){
		return facebook.isSessionValid();
	}
	
	public void login (){
		// With a valid session, login does nothing and sends no message, so Unity should check
		// isLoggedIn rather than wait for onLoginDidSuccess.
		if(!facebook.isSessionValid())
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					facebook.authorize(activity, FACEBOOK_PERMISSION, new FacebookEvents.LoginDialogListener());
				}	
			});
		}
	}
	
	public void logout(){
		// Begin is reported synchronously; finish arrives later through LogoutRequestListener.
		FacebookEvents.onLogoutBegin();
		AsyncFacebookRunner	asyncRunner = new AsyncFacebookRunner(facebook);
        asyncRunner.logout(context, new FacebookEvents.LogoutRequestListener());
	}

	public void postMessageOnWall(String message, String imgPath, String link, String name, String caption, String description){
		if(facebook.isSessionValid())
		{
			final Bundle bundle = new Bundle();
			
			// Each field is added only when non-null and non-empty. For example, message "hi" with
			// link "" sends a bundle holding only message.
			if(message != null && !message.isEmpty())
				bundle.putString("message", message);
			
			if(imgPath != null && !imgPath.isEmpty())
				bundle.putString("picture", imgPath);
			
			if(link != null && !link.isEmpty())
				bundle.putString("link", link);
			
			if(name != null && !name.isEmpty())
				bundle.putString("name", name);
			
			if(caption != null && !caption.isEmpty())
				bundle.putString("caption", caption);
			
			if(description != null && !description.isEmpty())
				bundle.putString("description", description);
			
		
			// The request is started from the UI thread, and its outcome comes back through
			// RequestDialogListener.
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
					mAsyncRunner.request("me/feed", bundle, "POST", new FacebookEvents.RequestDialogListener(), null);
				}	
			});
		}
	}
	
	public void postMessageOnWallDialog(String message, String imgPath, String link, String name, String caption, String description){
		if(facebook.isSessionValid())
		{
			// Uses the same field filtering as postMessageOnWall, but the bundle fills the feed
			// dialog, whose outcome, including a cancel, comes back through PostDialogListener.
			final Bundle bundle = new Bundle();
			
			if(message != null && !message.isEmpty())
				bundle.putString("message", message);
			
			if(imgPath != null && !imgPath.isEmpty())
				bundle.putString("picture", imgPath);
			
			if(link != null && !link.isEmpty())
				bundle.putString("link", link);
			
			if(name != null && !name.isEmpty())
				bundle.putString("name", name);
			
			if(caption != null && !caption.isEmpty())
				bundle.putString("caption", caption);
			
			if(description != null && !description.isEmpty())
				bundle.putString("description", description);
			
			
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					facebook.dialog(activity, "feed", bundle, new FacebookEvents.PostDialogListener());
				}	
			});
		}
	}
	
	public void postImageOnWall(byte []imgData, String caption) {
		if(facebook.isSessionValid())
		{
	        Bundle bundle = new Bundle();
	        // No graph path is given; the "method" entry names the upload call. With null imgData,
	        // the request still goes out, without a picture.
	        bundle.putString("method", "photos.upload");
	        if(imgData != null)
	        {
	        	 bundle.putByteArray("picture", imgData);
	        }
    		
    		if(caption != null && !caption.isEmpty())
    			bundle.putString("caption", caption);
	     
            // Unlike the feed methods, the upload is started on the calling thread.
            AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
            mAsyncRunner.request(null, bundle, "POST", new FacebookEvents.RequestDialogListener(), null);
		}
	 }
	
	public void postImageOnWallPath(String path, String caption){
		Bitmap bi;
		bi = BitmapFactory.decodeFile(path);
		// A missing, unreadable or non-image file decodes to null and is reported as a failed post.
		if (bi == null) {
			new FacebookEvents.RequestDialogListener().onFileNotFoundException(new FileNotFoundException(path), null);
			return;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Every source format is re-encoded to JPEG at quality 100, so the uploaded bytes differ
		// from the file even when it is already a JPEG.
		bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray(); 
				
		Bundle params = new Bundle();          
		
        params.putString("method", "photos.upload"); 
		params.putByteArray("picture", data);         
			
		if(caption != null && !caption.isEmpty())
			params.putString("caption", caption);

		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);          
		mAsyncRunner.request(null, params, "POST", new FacebookEvents.RequestDialogListener(), null);    
	}
	
	public void getFriend(){
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        mAsyncRunner.request("me/friends", new FacebookEvents.FriendsRequestListener());
	}

	public void getPlayerNameId() {
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		// The "me" reply becomes two Unity messages, name then id.
		mAsyncRunner.request("me", new FacebookEvents.PlayerRequestListener());	
	}

	/**
	 * Read by LoginDialogListener when it saves the session.
	 */
	public static Facebook getFacebook(){
		return facebook;
	}
	
	public static Context getContext(){
		return context;
	}
}
