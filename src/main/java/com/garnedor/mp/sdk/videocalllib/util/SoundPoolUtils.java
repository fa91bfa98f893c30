/*
 * Plays the call-waiting tone as a loop on the voice-call stream. init loads it into a new
 * SoundPool, and each entry point holds the class lock. A play asked for before loading finishes
 * sets playWanted, and the load listener starts it then. stop clears the wish and halts any
 * running stream.
 */
package com.garnedor.mp.sdk.videocalllib.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velvetra.demo.R;

/**
 * The call-waiting tone, held in a SoundPool on the voice-call stream. Loading is asynchronous: a
 * play asked for before the tone is loaded starts when loading completes.
 */
public class SoundPoolUtils {

    /**
     * All five fields are read and written only while the class lock is held.
     */
    private static SoundPool soundPool;
    private static int soundId;
    private static boolean loaded;
    private static boolean playWanted;
    private static int streamId;

    public static synchronized void init(Context context) {
        // Calling init again releases the old pool, and with it any stream that is playing.
        // playWanted is kept, so a pending play starts when the new load completes.
        if (soundPool != null) {
            soundPool.release();
        }
        loaded = false;
        streamId = 0;
        // One stream at most, so the pool can never play the tone twice at once.
        soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            // The listener takes the class lock. The synchronized init holds that lock until
            // soundId is assigned, so the check below sees the new id.
            synchronized (SoundPoolUtils.class) {
                // A status of 0 means the load succeeded, and loads of any other sample are
                // ignored.
                if (status == 0 && sampleId == soundId) {
                    loaded = true;
                    if (playWanted) {
                        play();
                    }
                }
            }
        });
        soundId = soundPool.load(context, R.raw.call_waiting, 1);
    }

    /**
     * Loops the tone until stopCallWaitingAudio.
     */
    public static synchronized void playCallWaitingAudio() {
        playWanted = true;
        // A nonzero streamId means the loop is already running, so a second call does not restart
        // it.
        if (loaded && streamId == 0) {
            play();
        }
    }

    public static synchronized void stopCallWaitingAudio() {
        playWanted = false;
        if (streamId != 0) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }

    private static void play() {
        // A loop count of -1 repeats the tone until it is stopped. play returns 0 on failure,
        // which leaves streamId at 0 so that a later call tries again.
        streamId = soundPool.play(soundId, 1f, 1f, 1, -1, 1f);
    }
}
