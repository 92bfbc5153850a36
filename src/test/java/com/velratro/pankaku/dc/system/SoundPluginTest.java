/*
 * Checks SoundPlugin's sound-effect and background-music players under Robolectric's shadow
 * MediaPlayer. Each test launches the host and registers the raw resource se_11 as a short clip so
 * the shadow can prepare and play it. It also records every MediaPlayer the plugin creates, in
 * creation order, so created.get(0) is the first player made in that test. Playback time is
 * advanced by idling the main looper, except in the fade test, which polls with Host.await or
 * sleeps on the test thread instead.
 */
package com.velratro.pankaku.dc.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.velratro.pankaku.dc.Host;
import com.velratro.pankaku.dc.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPluginTest {
    /**
     * Filled by the create listener set in start. It starts empty for each test because JUnit
     * makes a new test instance per test method.
     */
    private final List<MediaPlayer> created = new ArrayList<MediaPlayer>();

    @Before
    public void start() {
        Host.launch();
        Context app = RuntimeEnvironment.getApplication();
        // MediaInfo(200, 0) gives a 200 ms duration and no preparation delay, so the clip is
        // prepared at once and completes after 200 ms of looper time. The shadow only knows media
        // registered this way, keyed here by the resource URI built from the package name and
        // se_11's id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.se_11),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        // activePlayers is static, so players left over from an earlier test would otherwise break
        // the emptiness check after a sound effect ends.
        SoundPlugin.activePlayers.clear();
    }

    private static void play(Duration time) {
        // Advances the main looper's clock by time and runs the tasks that fall due, which is how
        // the shadow player's playback moves on and completes.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void soundEffectPlaysOnceThenIsReleased() {
        SoundPlugin.playSE("se_11");
        MediaPlayer se = created.get(0);
        assertTrue(se.isPlaying());
        assertFalse(se.isLooping());
        // 300 ms covers the 200 ms clip, so completion fires; the player must then be released
        // (END state) and dropped from activePlayers.
        play(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(se).getState());
        assertTrue(SoundPlugin.activePlayers.isEmpty());
    }

    @Test
    public void musicLoopsUntilPaused() {
        SoundPlugin.prepareBGM("se_11");
        MediaPlayer bgm = created.get(0);
        assertFalse(bgm.isPlaying());
        SoundPlugin.playBGM();
        // 1000 ms is five lengths of the 200 ms clip, so a player still playing shows the music
        // loops instead of stopping at completion.
        play(Duration.ofMillis(1000));
        assertTrue(bgm.isPlaying());
        SoundPlugin.pauseBGM();
        assertFalse(bgm.isPlaying());
    }

    @Test
    public void muteAndUnmuteFadeTheMusic() throws Exception {
        SoundPlugin.prepareBGM("se_11");
        ShadowMediaPlayer bgm = shadowOf(created.get(0));
        SoundPlugin.playBGM();
        SoundPlugin.muteBGM();
        // The fade is not instant, so the volumes are polled until both channels reach 0.
        assertTrue(Host.await(() -> bgm.getLeftVolume() == 0f && bgm.getRightVolume() == 0f));
        SoundPlugin.unmuteBGM();
        assertTrue(Host.await(() -> bgm.getLeftVolume() == 1f && bgm.getRightVolume() == 1f));
        // Unmute then mute at once: after 1100 ms the left volume must be 0, so the later mute has
        // to win over the fade the unmute began.
        SoundPlugin.unmuteBGM();
        SoundPlugin.muteBGM();
        Thread.sleep(1100);
        assertEquals(0f, bgm.getLeftVolume(), 0f);

        // In EMULATE mode a call in the wrong state moves the shadow player to its error state, as
        // a real player would, instead of being ignored.
        bgm.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Exceptions thrown on other threads do not fail the test on their own, so they are
        // collected here and required to be none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SoundPlugin.muteBGM();
        // Re-preparing the music while the mute fade just started is the case that must not crash.
        SoundPlugin.prepareBGM("se_11");
        Thread.sleep(600);
        // Restores the default handler before asserting, so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void applicationPauseResumesOnlyWhatPlayed() {
        SoundPlugin.prepareBGM("se_11");
        SoundPlugin.playBGM();
        SoundPlugin.playSE("se_11");
        MediaPlayer bgm = created.get(0);
        MediaPlayer se = created.get(1);
        // true stops both players; false restarts only the players that were playing when the
        // pause came.
        SoundPlugin.onApplicationPause(true);
        assertFalse(bgm.isPlaying() || se.isPlaying());
        SoundPlugin.onApplicationPause(false);
        assertTrue(bgm.isPlaying() && se.isPlaying());

        // The music was already paused before the application pause, so resuming must leave it
        // stopped while the effect, never idled to completion, resumes.
        SoundPlugin.pauseBGM();
        SoundPlugin.onApplicationPause(true);
        SoundPlugin.onApplicationPause(false);
        assertFalse(bgm.isPlaying());
        assertTrue(se.isPlaying());
    }
}
