/*
 * Switches the device's audio into communication mode for a call and back again. start saves the
 * current mode, speakerphone and microphone-mute state, takes transient audio focus, picks the
 * output and reports it once through AudioManagerEvents. stop writes the saved state back and
 * gives up focus, so each start must be paired with a later stop.
 */
package com.velvetra.webrtcpeer.rtc_plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts the audio system in call mode for the length of a call and picks the output: the wired
 * headset when one is plugged in, else the speaker phone.
 */
public class RTCAudioManager {
    private static final String TAG = RTCAudioManager.class.getSimpleName();

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * These are meaningful only after start; before it they hold Java defaults.
     */
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    private RTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents events) {
        // Saved so stop() can put them back.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        audioFocusChangeListener = focusChange -> Log.d(TAG, "onAudioFocusChange: " + focusChange);
        // The grant result is only logged, and setup goes on even when focus is refused.
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Log.d(TAG, "Audio focus request " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted" : "failed"));
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The microphone is unmuted here whatever the saved state was; stop restores that state.
        audioManager.setMicrophoneMute(false);

        Set<AudioDevice> available = new HashSet<>();
        AudioDevice selected;
        if (audioManager.isWiredHeadsetOn()) {
            available.add(AudioDevice.WIRED_HEADSET);
            selected = AudioDevice.WIRED_HEADSET;
        } else {
            available.add(AudioDevice.SPEAKER_PHONE);
            // The earpiece is listed only on devices with telephony and is never selected here.
            // With a wired headset plugged in, neither the speaker nor the earpiece is listed.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                available.add(AudioDevice.EARPIECE);
            }
            selected = AudioDevice.SPEAKER_PHONE;
        }
        // Speakerphone ends up on exactly when no wired headset is detected.
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        // Runs synchronously on the caller's thread, once per start.
        events.onAudioDeviceChanged(selected, available);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        audioFocusChangeListener = null;
    }
}
