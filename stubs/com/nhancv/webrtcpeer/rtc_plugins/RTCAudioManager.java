/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_plugins.RTCAudioManager),
 * written from its caller (VideoCallFragment): sets the device's audio up for a call (communication
 * mode, speakerphone or earpiece) while started, reports the chosen output among those present,
 * and restores the previous audio state when stopped.
 */
package com.nhancv.webrtcpeer.rtc_plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class RTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private boolean started;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private RTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    /**
     * Starts call audio and reports the selected device: a wired headset when plugged in, else the
     * speakerphone when speakerOn (or when there is no earpiece), else the earpiece.
     */
    public void start(AudioManagerEvents events, boolean speakerOn) {
        if (started) {
            return;
        }
        started = true;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        boolean hasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasEarpiece) {
            available.add(AudioDevice.EARPIECE);
        }
        boolean headset = audioManager.isWiredHeadsetOn();
        if (headset) {
            available.add(AudioDevice.WIRED_HEADSET);
        }
        AudioDevice selected = headset ? AudioDevice.WIRED_HEADSET
                : (speakerOn || !hasEarpiece) ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(selected, Collections.unmodifiableSet(available));
        }
    }

    /** Restores the audio mode, speakerphone and microphone state saved by start. */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
    }
}
