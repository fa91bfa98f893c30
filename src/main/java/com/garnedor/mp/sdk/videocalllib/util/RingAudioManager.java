/*
 * Plays the incoming-call alert (a call-waiting sound through SoundPoolUtils, a looping vibration,
 * or both) chosen from the device ringer mode, and keeps it in step while the mode changes.
 * startRing reads the current ringer mode, starts the matching alert, then registers a ringer-mode
 * broadcast receiver on the SDK context. On each mode change the receiver stops sound and
 * vibration and restarts them for the new mode. stopRing stops both and unregisters. The static
 * vibrator and listeningContext are shared by every call, and the two public methods are
 * synchronized on the class.
 */
package com.garnedor.mp.sdk.videocalllib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.garnedor.mp.sdk.core.client.SDKInit;

public class RingAudioManager {

    private static Vibrator vibrator;

    /**
     * Re-reads the ringer mode from AudioManager on each ringer-mode broadcast rather than from
     * the intent, then re-applies the alert for it.
     */
    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                handleRingMode(am.getRingerMode());
            }
        }
    };
    private static void handleRingMode(int mode) {
        // Both alerts are stopped first so a mode switch never leaves the old one running; for
        // example, normal to silent stops sound and vibration and starts nothing.
        stopAlarm();
        stopVibrate();
        switch (mode) {
            case AudioManager.RINGER_MODE_VIBRATE:
                startVibrate();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                startAlarm();
                startVibrate();
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
        }
    }

    // The context the ringer-mode receiver is registered on, while it is.
    private static Context listeningContext;

    private static void ringerModeListener() {
        // A non-null listeningContext marks the receiver as registered, so repeated startRing
        // calls register it only once.
        if (listeningContext == null) {
            listeningContext = SDKInit.getContext();
            listeningContext.registerReceiver(broadcastReceiver,
                    new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        }
    }

    private static void unregisterRingerModeListener() {
        if (listeningContext != null) {
            listeningContext.unregisterReceiver(broadcastReceiver);
            // Cleared so that a later startRing can register again.
            listeningContext = null;
        }
    }



    private static MediaPlayer mMediaPlayer;

    private static Uri getSystemDefaultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(SDKInit.getContext(), RingtoneManager.TYPE_RINGTONE);
    }

    private static void startAlarm() {
        SoundPoolUtils.playCallWaitingAudio();
    }

    private static void stopAlarm() {
        SoundPoolUtils.stopCallWaitingAudio();
    }

    private static void startVibrate() {
        // The vibrator service is fetched on first use and then cached.
        if (vibrator == null) {
            vibrator = (Vibrator) SDKInit.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        // The pattern waits 1000 ms and then vibrates 1400 ms; repeat index 0 loops from the start
        // until cancel() is called.
        long[] pattern = {1000l, 1400l};
        vibrator.vibrate(pattern, 0);
    }

    private static void stopVibrate() {
        // Does nothing if vibration was never started.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    // 开始播放响铃
    public synchronized static void startRing(boolean isVideo) {
        // In vibrate mode only video calls vibrate. In normal mode the sound always plays, and
        // video calls also vibrate unless the ringer vibrate setting is 0 or 2.
        AudioManager am = (AudioManager) SDKInit.getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT: //静音
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //震动
                if (isVideo) {
                    startVibrate();
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL: // 正常
                //获取当前来电的震动设置
                Log.e("---------",am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)+"：不震动=0;震动=1；仅在静音模式下震动=2");
                // Settings 0 and 2 both play the sound only; any other value adds vibration for
                // video calls.
                if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)==0){
                    //不震动
                    startAlarm();
                }else if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)==2){
                    //只有在静音模式下才震动
                    startAlarm();
                }else {
                    //震动
                    startAlarm();
                    if (isVideo) {
                        startVibrate();
                    }
                }

                break;

        }
        // Registered in every mode, silent included, so a later switch to normal mode still starts
        // the alert.
        ringerModeListener();
    }

    public synchronized static void stopRing() {
        // The receiver is removed last, after both alerts are stopped.
        stopAlarm();
        stopVibrate();
        unregisterRingerModeListener();
    }
}
