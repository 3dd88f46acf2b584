/*
 * Creates an AudioFocusRequest.Builder for the given focus duration hint and adds no other
 * settings.
 */
package com.sylenix.speech;

import android.media.AudioFocusRequest;

/** Creates audio focus request builders. */
public abstract class AudioFocusBuilders {
    public static AudioFocusRequest.Builder createBuilder(int durationHint) {
        return new AudioFocusRequest.Builder(durationHint);
    }
}
