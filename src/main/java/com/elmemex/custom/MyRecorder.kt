package com.elmemex.custom

import android.media.MediaRecorder
import java.io.File

/** Records the microphone into [file] so that its loudness can be read. */
class MyRecorder(private val file: File) {
    private var recorder: MediaRecorder? = null

    val maxAmplitude: Int get() = recorder?.maxAmplitude ?: 0

    fun startRecording(): Boolean = try {
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    fun deleteRecordingFile() {
        recorder?.runCatching { stop() }
        recorder?.release()
        recorder = null
        file.delete()
    }
}
