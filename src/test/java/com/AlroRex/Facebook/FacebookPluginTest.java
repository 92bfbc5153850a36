/*
 * Tests the Facebook plugin against a stubbed graph map and a recorded list of Unity messages.
 * Each test launches the game, seeds the "me" and "me/friends" answers, builds a fresh plugin and
 * drives one feature. It then waits for the messages the plugin sends back from other threads.
 * Posts land in the same map under numeric keys, and lastPost reads them back from there.
 */
package com.AlroRex.Facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.AlroRex.DialogError;
import com.facebook.android.AlroRex.Facebook;
import com.unity3d.player.UnityPlayer;
import com.velratro.pankaku.dc.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
    private FacebookPlugin plugin;

    /**
     * Host.launch clears Unity's message list. Clearing the static graph map before seeding keeps
     * one test's posts from leaking into the next.
     */
    @Before
    public void start() {
        Host.launch();
        Facebook.graph.clear();
        Facebook.graph.put("me", "{\"name\":\"Hanako\",\"id\":\"42\"}");
        Facebook.graph.put("me/friends", "{\"data\":[{\"name\":\"Taro\",\"id\":\"7\"}]}");
        plugin = new FacebookPlugin();
        plugin.init("cafe-app");
    }

    /**
     * Logs in and then drops every message so far, so a later await sees only the messages of the
     * step under test.
     */
    private void loggedIn() {
        plugin.login();
        UnityPlayer.messages.clear();
    }

    /**
     * Polls until at least as many messages as expected have arrived, then requires an exact,
     * ordered match. The assertion text shows what actually arrived.
     */
    private static void awaitUnity(String... messages) throws InterruptedException {
        assertTrue(UnityPlayer.messages.toString(), Host.await(() -> UnityPlayer.messages.size() >= messages.length));
        assertEquals(List.of(messages), UnityPlayer.messages);
    }

    /**
     * Takes the graph key that is all digits and numerically largest as the newest post; for
     * example, keys "me", "3" and "12" give post 12. With no post at all, getAsLong throws
     * NoSuchElementException.
     */
    private static JSONObject lastPost() throws Exception {
        return new JSONObject(Facebook.graph.get(String.valueOf(Facebook.graph.keySet().stream()
                .filter(key -> key.matches("\\d+")).mapToLong(Long::parseLong).max().getAsLong())));
    }

    @Test
    public void loginIsSavedAndRestoredByInit() throws Exception {
        assertFalse(plugin.isLoggedIn());
        plugin.login();
        awaitUnity("FacebookEventManager.onLoginDidSuccess()");
        // The second plugin can only find the session through what login saved, so this proves
        // that init restores it.
        FacebookPlugin restarted = new FacebookPlugin();
        restarted.init("cafe-app");
        assertTrue(restarted.isLoggedIn());
    }

    @Test
    public void logoutFinishesAndClearsTheSavedSession() throws Exception {
        loggedIn();
        plugin.logout();
        awaitUnity("FacebookEventManager.onLogoutDidBegin()", "FacebookEventManager.onLogoutDidFinish()");
        // The saved session may be cleared after the finish message arrives, so the test polls
        // until restoring into a new session object reports it invalid.
        assertTrue(Host.await(() -> !SessionStore.restore(new Facebook("cafe-app"), FacebookPlugin.getContext())));
        assertFalse(plugin.isLoggedIn());
    }

    @Test
    public void wallPostNeedsASession() throws Exception {
        // Without a session, nothing reaches Unity. With one, the stored post has exactly two
        // fields, so the null and empty arguments add none.
        plugin.postMessageOnWall("Hello", null, "", null, null, null);
        assertTrue(UnityPlayer.messages.isEmpty());
        loggedIn();
        plugin.postMessageOnWall("Hello", null, "", null, "Cafe", null);
        awaitUnity("FacebookEventManager.onPostDidComplete()");
        assertEquals("Hello", lastPost().getString("message"));
        assertEquals(2, lastPost().length());
    }

    @Test
    public void feedDialogPostsAndReportsEachOutcome() throws Exception {
        loggedIn();
        plugin.postMessageOnWallDialog("Hi", null, null, null, null, null);
        awaitUnity("FacebookEventManager.onPostDidComplete()");
        assertEquals("Hi", lastPost().getString("message"));
        // Drives the dialog listener directly. An empty result Bundle is reported as the error "No
        // wall post made", and cancel gets its own message; both come after the completion message
        // from the dialog post.
        FacebookEvents.PostDialogListener listener = new FacebookEvents.PostDialogListener();
        listener.onComplete(new Bundle());
        listener.onCancel();
        awaitUnity("FacebookEventManager.onPostDidComplete()", "FacebookEventManager.onPostDidError(No wall post made)",
                "FacebookEventManager.onPostDidCancel()");
    }

    @Test
    public void imagesAreUploadedAndPathUploadFailsWithoutSession() throws Exception {
        // Writes a real 4x4 JPEG so the path upload has a file it can decode.
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Before login, the path upload still runs and fails with the missing-token error, unlike
        // the wall post, which sends nothing.
        plugin.postImageOnWallPath(file.getPath(), "Latte");
        awaitUnity("FacebookEventManager.onPostDidError(An active access token must be used)");
        loggedIn();
        plugin.postImageOnWall(new byte[] {1, 2}, "Cake");
        awaitUnity("FacebookEventManager.onPostDidComplete()");
        assertEquals("photos.upload", lastPost().getString("method"));
        assertEquals("Cake", lastPost().getString("caption"));
        UnityPlayer.messages.clear();
        plugin.postImageOnWallPath(file.getPath(), "Latte");
        awaitUnity("FacebookEventManager.onPostDidComplete()");
        assertEquals("Latte", lastPost().getString("caption"));
        UnityPlayer.messages.clear();
        // Once invalid image data is no longer accepted, a missing file makes the upload fail, and
        // the reported error text is the file path itself.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        plugin.postImageOnWallPath(file.getPath() + ".missing", "Latte");
        awaitUnity("FacebookEventManager.onPostDidError(" + file.getPath() + ".missing)");
    }

    @Test
    public void friendsArePassedRawAndErrorsReported() throws Exception {
        loggedIn();
        plugin.getFriend();
        awaitUnity("FacebookEventManager.onGetFriendsDidComplete({\"data\":[{\"name\":\"Taro\",\"id\":\"7\"}]})");
        // Removing the friends path makes the stub answer with an error, and its text reaches
        // Unity unchanged.
        Facebook.graph.remove("me/friends");
        UnityPlayer.messages.clear();
        plugin.getFriend();
        awaitUnity("FacebookEventManager.onGetFriendsDidError(Unknown path: me/friends)");
    }

    @Test
    public void playerNameThenIdOrError() throws Exception {
        loggedIn();
        plugin.getPlayerNameId();
        awaitUnity("FacebookEventManager.onGetPlayerNameDidComplete(Hanako)", "FacebookEventManager.onGetPlayerIdDidComplete(42)");
        // Without an id, the name is not reported either: the whole response fails as a single
        // JSON error.
        Facebook.graph.put("me", "{\"name\":\"Hanako\"}");
        UnityPlayer.messages.clear();
        plugin.getPlayerNameId();
        awaitUnity("FacebookEventManager.onGetPlayerDidError(JSON Error in response: No value for id)");
    }

    @Test
    public void loginCancelAndErrorReachUnity() throws Exception {
        // No dialog is opened. Cancel reports the fixed text "Action Canceled", and an error
        // passes on the dialog's message.
        FacebookEvents.LoginDialogListener listener = new FacebookEvents.LoginDialogListener();
        listener.onCancel();
        listener.onError(new DialogError("dialog closed"));
        awaitUnity("FacebookEventManager.onLoginDidCancel(Action Canceled)", "FacebookEventManager.onLoginDidError(dialog closed)");
    }
}
