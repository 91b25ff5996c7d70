package com.elmemex

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The microphone is the host's: tests set the amplitude the recorder reports. */
@Implements(MediaRecorder::class)
class ShadowRecorder : ShadowMediaRecorder() {
    companion object {
        @Volatile
        var amplitude = 0
    }

    @Implementation
    protected fun getMaxAmplitude() = amplitude
}
