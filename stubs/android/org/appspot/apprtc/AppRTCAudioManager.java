// Stand-in for the AppRTC demo's AppRTCAudioManager: only the members this app calls; it sets the platform AudioManager for a call and restores it after.
package org.appspot.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    private final Context context;
    private final Runnable onStateChangeListener;
    private final AudioManager audioManager;
    private boolean initialized;
    private AudioDevice selectedAudioDevice;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        this.context = context;
        onStateChangeListener = deviceStateChangeListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    /** A wired headset wins; otherwise the earpiece where the device has one, else the speaker. */
    public void init() {
        // Unlike the AppRTC class, this stub requests no audio focus and watches for no headset
        // being plugged in or out, so the device chosen here stays until setAudioDevice is called
        // again.
        if (initialized) return;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        boolean hasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        setAudioDevice(audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET
                : hasEarpiece ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE);
        initialized = true;
    }

    public void close() {
        if (!initialized) return;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        initialized = false;
    }

    public void setAudioDevice(AudioDevice device) {
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = device;
        if (onStateChangeListener != null) onStateChangeListener.run();
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }
}
