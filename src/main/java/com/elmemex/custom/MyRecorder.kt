package com.elmemex.custom

import com.ixravo.module_decibel.custom.NoiseTest
import java.io.File

/** The decibel meter's recorder: the module's microphone recorder, whose file is deleted when the meter stops. */
class MyRecorder(file: File) : NoiseTest(file) {
    fun deleteRecordingFile() {
        stopRecording()
        file.delete()
    }
}
