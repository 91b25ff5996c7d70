package com.ixravo.module_decibel.custom

import android.media.MediaRecorder
import java.io.File
import kotlin.math.log10

/** Records the microphone into [file]; readings come from the recorder's peak amplitude. */
open class NoiseTest(val file: File) {
    @Volatile
    private var recorder: MediaRecorder? = null

    /** 0 when there is no reading. */
    val decibel: Float
        get() = getRealDb()?.toFloat() ?: 0f

    fun startRecording(): Boolean {
        val r = MediaRecorder()
        recorder = r
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            true
        } catch (e: Exception) {
            stopRecording()
            false
        }
    }

    fun stopRecording() {
        recorder?.run {
            runCatching { stop() }
            release()
        }
        recorder = null
    }

    /** The peak amplitude since the last read; 0 when stopped. */
    val maxAmplitude: Int
        get() = runCatching { recorder?.maxAmplitude }.getOrNull() ?: 0

    /** 20·log10 of the peak amplitude since the last read; null when stopped or silent. */
    fun getRealDb(): Double? = maxAmplitude.takeIf { it > 0 }?.let { 20 * log10(it.toDouble()) }
}
