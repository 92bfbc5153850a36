// Stand-in for the Facebook SDK (sign-in and Graph, not rebuilt). Its sign-in grants a session at
// once; its Graph keeps objects in memory by path, as JSON text: GET answers what is stored, POST
// stores the params as a new object and answers its id; without a valid session, or for nothing
// stored, it answers an error JSON. There is no network.
package com.facebook.android.AlroRex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    /** The Graph: JSON text by path; the host puts "me" and "me/friends" here. */
    public static final Map<String, String> graph = new ConcurrentHashMap<String, String>();
    private static final AtomicLong nextObjectId = new AtomicLong(1);
    private static final long SESSION_SECONDS = 3600;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** The sign-in grants the session at once. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // The activity and permissions are ignored: no sign-in dialog shows, and any permission
        // list gets the same kind of token, where the SDK opens its sign-in dialog.
        accessToken = appId + "|" + UUID.randomUUID();
        accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(SESSION_SECONDS));
        listener.onComplete(values);
    }

    /** The dialog posts its params to "me/" + action and completes with the new post's id. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        try {
            JSONObject answer = new JSONObject(request("me/" + action, parameters, "POST"));
            FacebookError error = errorIn(answer);
            if (error != null) {
                listener.onFacebookError(error);
                return;
            }
            Bundle values = new Bundle();
            values.putString("post_id", answer.getString("id"));
            listener.onComplete(values);
        } catch (JSONException e) {
            listener.onError(new DialogError(e.getMessage()));
        }
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) {
        try {
            if (!isSessionValid()) {
                return error("An active access token must be used");
            }
            // A POST ignores graphPath and stores the params under a fresh numeric id, so only a
            // GET of that id returns them, not a GET of the posted path; the SDK sends the POST to
            // graphPath.
            if ("POST".equals(httpMethod)) {
                JSONObject object = new JSONObject();
                for (String key : parameters.keySet()) {
                    object.put(key, JSONObject.wrap(parameters.get(key)));
                }
                String id = String.valueOf(nextObjectId.getAndIncrement());
                graph.put(id, object.toString());
                return new JSONObject().put("id", id).toString();
            }
            // Any method other than POST, DELETE included, only reads stored text, and the
            // parameters are ignored.
            String stored = graphPath == null ? null : graph.get(graphPath);
            return stored != null ? stored : error("Unknown path: " + graphPath);
        } catch (JSONException e) {
            throw new FacebookError(e.getMessage());
        }
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
    }

    /** The error that an answer made by error(message) carries, or null for any other answer. */
    static FacebookError errorIn(JSONObject answer) {
        JSONObject error = answer.optJSONObject("error");
        return error == null ? null : new FacebookError(error.optString("message"));
    }

    public String logout(Context context) {
        accessToken = null;
        accessExpires = 0;
        return "true";
    }
}
