// Stand-in for the Facebook SDK (sign-in and Graph, not rebuilt): runs each call to Facebook on a
// thread of its own and hands the answer to the listener; an error answer arrives as a FacebookError.
package com.facebook.android.AlroRex;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                // In this stub the IOException, FileNotFoundException and MalformedURLException
                // callbacks are never called, and exceptions from facebook.request are not caught;
                // the SDK reports network failures through those callbacks.
                answer(facebook.request(graphPath, parameters, httpMethod), listener, state);
            }
        }.start();
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                answer(facebook.logout(context), listener, null);
            }
        }.start();
    }

    private static void answer(String response, RequestListener listener, Object state) {
        try {
            FacebookError error = Facebook.errorIn(new JSONObject(response));
            if (error != null) {
                listener.onFacebookError(error, state);
                return;
            }
        } catch (JSONException e) {
            // Not a JSON object (logout answers "true"): handed on as it is.
        }
        listener.onComplete(response, state);
    }
}
