/*
 * Decibel meter: initView prepares a fresh temp.amr in the external cache, wraps it in MyRecorder
 * and shows an ad in frameLayout. Each onResume starts recording and launches a coroutine that
 * samples the amplitude every 100 ms. It converts each sample to decibels in the shared
 * Decibel.dbCount and pushes the value to the text and the dial on the UI thread. onPause clears
 * flag to end that loop and deletes the recording file.
 */
package com.elmemex.ui

import android.widget.TextView

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.lg
import com.elmemex.custom.Decibel
import com.elmemex.custom.MyRecorder
import com.elmemex.measure.R
import com.elmemex.widget.SoundDiscView3

import java.io.File

import kotlinx.android.synthetic.main.activity_sound.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SoundActivity : BaseActivity() {
    private var builder: AdController? = null
    lateinit var recorder: MyRecorder

    var flag = true

    override fun getLayoutId(): Int = R.layout.activity_sound
    override fun initView() {
        //外部的SD卡存储
        val path = this.externalCacheDir
        // Without an external cache directory initView returns before recorder is set, which is
        // why the lifecycle methods check ::recorder.isInitialized.
        if (path == null || !path.exists()) {
            return
        }
        setTitleText(R.string.decibelMeter)
        val audioFile = File(path, "temp.amr")
        if (audioFile.exists()) {
            audioFile.delete()
        }
        audioFile.createNewFile()
        recorder = MyRecorder(audioFile)

        builder = AdController
                .Builder(this, "decibel_meter")
                .setContainer(frameLayout)
                .create()
        builder?.show()
    }

    override fun isActionBar(): Boolean = true

    override fun onResume() {
        super.onResume()


        lg("onResume")
        if (::recorder.isInitialized && recorder.startRecording()) {
            lg("startRecording")
            flag = true
            try {
                GlobalScope.launch {
                    while (flag) {
                        val ratio: Int = recorder.maxAmplitude
                        // Converts amplitude as 20·log10: 1000 gives 60, 1 gives 0 and 1000000
                        // gives 120. Values outside 1..1000000, such as 0, leave the previous
                        // reading in place.
                        if (ratio >= 1 && ratio <= 1000000) {
                            Decibel.dbCount = kotlin.math.log10(ratio.toDouble()).toFloat() * 20
                        }
                        runOnUiThread {
                            val db = String.format(getString(R.string.decibel),Decibel.dbCount.toInt().toString())
                            findViewById<TextView>(R.id.dbTv).text = db
                            findViewById<SoundDiscView3>(R.id.dbView3).setDegree(Decibel.dbCount.toInt())
                        }
                        delay(100)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        // The loop checks flag only before each sample, so it can finish its current pass after
        // this.
        flag = false
        if (::recorder.isInitialized) recorder.deleteRecordingFile()
        super.onPause()
    }
    override fun onDestroy() {
        if (::recorder.isInitialized) recorder.deleteRecordingFile()
        super.onDestroy()
    }
}
