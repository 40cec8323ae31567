package com.galreto.soundlib;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * SoundPool as a phone numbers it: samples and played streams count up from 1, each on its own,
 * and the streams stopped are kept.
 */
@Implements(SoundPool.class)
public class ShadowPhoneSoundPool extends ShadowSoundPool {
    private int samples;
    private int streams;
    final List<Integer> stopped = new ArrayList<>();

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        return ++samples;
    }

    @Implementation(minSdk = 34)
    @Override
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate,
            int playerIId) {
        super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
        return ++streams;
    }

    @Implementation
    protected void stop(int streamID) {
        stopped.add(streamID);
    }
}
