package com.velratro.pankaku.dc.system;

import android.content.Context;
import android.media.MediaPlayer;

import com.velratro.pankaku.dc.Log;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

public class SoundPlugin {
    
    private static final String TAG = SoundPlugin.class.getSimpleName();
    
    /**
     * Sound-effect players still playing. Each one is released and removed when it completes.
     */
    static HashSet<MediaPlayer> activePlayers = new HashSet<MediaPlayer>();
    
    /**
     * Players paused by onApplicationPause, restarted when it instructs resume.
     */
    private static HashSet<MediaPlayer> pausedPlayers = new HashSet<MediaPlayer>();
    
    private static MediaPlayer bgmPlayer;

    /**
     * The newest fade. An older one stops, so a mute is not undone by an unmute still fading.
     */
    private static Thread fadeThread;

    /**
     * Fades on a new thread, setting the volume once every interval ms until duration has elapsed.
     * For muteBGM (1 to 0 over 500 ms in 20 ms steps) the volume is about 0.5 at 250 ms.
     */
    private static synchronized void fadeVolume(final MediaPlayer player, final float from, final float to,
                                                final long duration, final long interval) {

        final long start = System.currentTimeMillis();
        
        (fadeThread = new Thread(new Runnable() {

            public final void run() {

                while (true) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException ex) {
                        // Nothing to do from here;
                        ex.printStackTrace();
                    }
                    
                    long elapsed = System.currentTimeMillis() - start;
                    
                    // This is simple linear interpolation
                    float v0 = ((float) duration - (float) elapsed) / (float) duration * from;
                    float v1 = ((float) elapsed / (float) duration) * to;
                    // Clamps to the target because elapsed usually overshoots duration on the last
                    // step, where v0 turns negative.
                    float v2 = (from < to) ? Math.min(v0 + v1, to) : Math.max(v0 + v1, to);
                    // The fade ends once prepareBGM has released its player or a newer fade began.
                    synchronized (SoundPlugin.class) {
                        if (player != bgmPlayer || fadeThread != Thread.currentThread()) {
                            break;
                        }
                        player.setVolume(v2, v2);
                    }
                    
                    // The check comes after setVolume, so a fade that runs to its end always
                    // applies the final clamped volume.
                    if (duration <= elapsed) {
                        break;
                    }
                }
            }
        })).start();
    }
    
    public static Context context() {
        return UnityPlayer.currentActivity;
    }
    
    public static void muteBGM() {
        
        Log.i(TAG, "muteBGM()");
        
        if (bgmPlayer != null) {
            fadeVolume(bgmPlayer, 1.0f, 0, 500, 20);
        }
    }
    
    /**
     * On requested to suspend, pause any bgm or se sounds, and remember them.
     * On requested to resume, play them again.
     * @param pause is true for requesting to pause, false for requesting to resume.
     */
    public static void onApplicationPause(boolean pause) {
        
        Log.i(TAG, "onApplicationPause() pause=" + pause);

        // Only players that are actually playing are recorded, so a BGM stopped by pauseBGM stays
        // paused on resume.
        if (pause) {
            if ((bgmPlayer != null) && (bgmPlayer.isPlaying())) {
                bgmPlayer.pause();
                pausedPlayers.add(bgmPlayer);
            }
            // SEs.
            for (MediaPlayer player : activePlayers) {
                if (player.isPlaying()) {
                    player.pause();
                    pausedPlayers.add(player);
                }
            }
        } else {
            for (MediaPlayer player : pausedPlayers) {
                if (!player.isPlaying()) {
                    player.start();
                }
            }
            // Cleared so a later resume does not restart these players again.
            pausedPlayers.clear();
        }
    }
    
    public static void pauseBGM() {
        
        Log.i(TAG, "pauseBGM()");

        if ((bgmPlayer != null) && (bgmPlayer.isPlaying())) {
            bgmPlayer.pause();
        }
    }
    
    public static void playBGM() {
        
        Log.i(TAG, "playBGM()");

        if ((bgmPlayer != null) && (!bgmPlayer.isPlaying())) {
            bgmPlayer.start();
        }
    }
    
    public static void playSE(String id) {
        
        Log.i(TAG, "playSE() id=" + id);

        MediaPlayer player = MediaPlayer.create(context(), resourceId(id));
        
        activePlayers.add(player);

        player.setVolume(1.0f, 1.0f);
        player.setLooping(false);

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public final void onCompletion(MediaPlayer mp) {
                mp.release();
                activePlayers.remove(mp);
            }
        });

        player.start();
    }
    
    public static synchronized void prepareBGM(String id) {
        
        Log.i(TAG, "prepareBGM() id=" + id);

        // The previous BGM is stopped and released before being replaced.
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
        }

        bgmPlayer = MediaPlayer.create(context(), resourceId(id));
        // The new BGM loops at full volume but does not start until playBGM is called.
        bgmPlayer.setLooping(true);
        bgmPlayer.setVolume(1.0f, 1.0f);
    }
    
    /**
     * Takes a resource name under res/raw without its extension; returns 0 when no such resource
     * exists.
     */
    public static int resourceId(String id) {
        return context().getResources().getIdentifier(id, "raw", context().getPackageName());
    }
    
    public static void unmuteBGM() {
        
        Log.i(TAG, "unmuteBGM()");

        if (bgmPlayer != null) {
            fadeVolume(bgmPlayer, 0, 1.0f, 1000, 50);
        }
    }
}
