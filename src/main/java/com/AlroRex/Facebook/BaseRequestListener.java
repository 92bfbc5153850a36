/*
 * Gives every asynchronous Facebook request listener the same failure handling: each of the four
 * error callbacks writes one line to the Android error log under the "Facebook" tag and does
 * nothing more. A subclass only has to supply the completion callback.
 */
package com.AlroRex.Facebook;

import android.util.Log;

import com.facebook.android.AlroRex.AsyncFacebookRunner;
import com.facebook.android.AlroRex.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Logs a failed request; subclasses handle only its completion.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "Facebook";

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		// The request's state object is ignored by all four handlers, so a failure cannot be tied
		// back to the call that caused it.
		Log.e(TAG, "Facebook error: " + e.getMessage());
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "Network error: " + e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "Resource not found: " + e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "Invalid URL: " + e.getMessage());
	}
}
