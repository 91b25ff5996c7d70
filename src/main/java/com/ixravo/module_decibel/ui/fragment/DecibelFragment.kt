/*
 * Runs a microphone noise meter. After the record-audio permission is granted, the start button
 * starts a NoiseTest that writes to a new cache file, plus a Timer that polls its decibel reading
 * every 100 ms and passes each value to the UI thread, where the current, minimum, maximum and
 * average labels and the animation are updated. Stopping cancels the timer and ends recording. If
 * the average maps to a description, it then measures the recording's length with MediaPlayer and
 * stores a DecibelInfo row through DecibelDBManager.
 */
package com.ixravo.module_decibel.ui.fragment

import android.Manifest
import android.app.AlertDialog
import android.graphics.Color
import android.media.MediaPlayer
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.NoiseTest
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.view.WaveHelper
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.base.util.toast
import kotlinx.android.synthetic.main.fragment_decibel.view.*
import java.io.File
import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask

class DecibelFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.fragment_decibel
    private lateinit var waveHelper: WaveHelper
    private val numberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 1
    }
    private var adController: AdController? = null

    private var timer: Timer? = null
    private var noiseTest: NoiseTest? = null
    /**
     * Recordings go in this cache subfolder, which is created on first access.
     */
    private val dir: File by lazy {
        File(mActivity.cacheDir, "decibel_wave_test").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }
    /**
     * Float.MIN_VALUE means no reading yet. The setter always stores the value, but it writes the
     * label only while the fragment is attached and the value is not this sentinel, so a reset
     * keeps the last label on screen.
     */
    private var maxDecibel = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isAdded) {
                return
            }
            if (value == Float.MIN_VALUE) {
                return
            }
            requireView().maxDecibelValue.text = numberFormat.format(value)
        }
    /**
     * Float.MAX_VALUE is the no-reading sentinel here, so the first real sample is always lower
     * and replaces it.
     */
    private var minDecibel = Float.MAX_VALUE
        set(value) {
            field = value
            if (!isAdded) {
                return
            }
            if (value == Float.MAX_VALUE) {
                return
            }
            requireView().minDecibelValue.text = numberFormat.format(value)
        }
    /**
     * This uses the same sentinel rule as maxDecibel, and the startDecibelTest formula multiplies
     * the sentinel by zero on the first counted sample.
     */
    private var avgDecibel = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isAdded) {
                return
            }
            if (value == Float.MIN_VALUE) {
                return
            }
            requireView().averageDecibelValue.text = numberFormat.format(value)
        }

    override fun initView() {
        // waveHelper is lateinit, and onDestroy calls cancel on it, so it has to be assigned here.
        waveHelper = WaveHelper(requireView().waveView)


        // The 11 dp border width is converted to pixels for the current screen density.
        requireView().waveView.setBorder(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                11f,
                resources.displayMetrics
            ).toInt(),
            Color.parseColor("#910090FF")

        )

        adController = activity?.let {
            AdController.Builder(it, "home_page")
                .setBannerContainer(requireView().bannerAd)
                .setContainer(
                    requireView().frameLayoutAd
                )
                .create()
        }
        adController?.show()
        initListener()
    }

    fun initListener() {
        requireView().aboutDecibel.setOnClickListener {
            showDecibelTips()
        }

        requireView().startButton.setOnClickListener {
            ForegroundObserver.hideAd = true
            PermissionUtils.askPermission(
                mActivity,
                "使用该功能需要麦克风权限",
                arrayOf(Manifest.permission.RECORD_AUDIO)
            ) {
                // Both paths go through startDecibelTest and stopDecibelTest, which set the start
                // button's selected state. In the not-selected branch, a leftover timer is stopped
                // first, the wave is started if idle, and then a fresh test begins.
                if (!it.isSelected) {
                    timer?.apply {
                        stopDecibelTest()
                    }
                    if (!waveHelper.isStart()) {
                        waveHelper.start()
                    }
                    startDecibelTest()
                } else {
                    stopDecibelTest()
                }
            }

        }
    }

    private fun showDecibelTips() {
        val dialogLayout =
            LayoutInflater.from(context).inflate(R.layout.dialog_decibel_tips, null)

        val dialog =
            AlertDialog.Builder(context).setView(dialogLayout).setCancelable(false).show().apply {
                window?.setBackgroundDrawableResource(R.color.transparent)
            }
        dialogLayout.findViewById<View>(R.id.know)
            .setOnClickListener { dialog.dismiss() }
    }

    private fun startDecibelTest() {
        // Each test gets its own Timer, because a cancelled Timer cannot schedule again.
        timer = Timer()
        requireView().startButton.isSelected = true
        requireView().startButton.text = "关闭测试"
        maxDecibel = Float.MIN_VALUE
        minDecibel = Float.MAX_VALUE
        avgDecibel = Float.MIN_VALUE
        // The name starts as the current millisecond count. Suffixes build on each other, so a
        // taken name T becomes T(1), then T(1)(2), and so on until the name is free.
        var fileName = System.currentTimeMillis().toString()
        var file = File(dir, fileName)
        var index = 0
        while (file.exists()) {
            index++
            fileName += "($index)"
            file = File(dir, fileName)
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        val test = NoiseTest(file)
        noiseTest = test
        // On failure, stopDecibelTest resets the button and clears noiseTest before the toast.
        if (!test.startRecording()) {
            stopDecibelTest()
            toast("录音失败")
            return
        }
        var count = 0
        // The first poll runs 100 ms after scheduling and then every 100 ms on the Timer thread.
        // Null or negative readings are dropped before posting, so they never advance count.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                test.getRealDb()?.takeIf { it >= 0 }?.toFloat()?.let { decibel ->
                    activity?.runOnUiThread {
                        // count is only changed on the UI thread, so it needs no locking.
                        ++count
                        // the first two samples are skipped
                        if (count <= 2) {
                            return@runOnUiThread
                        }
                        view?.currentDecibel?.run {
                            text = numberFormat.format(decibel)
                        }

                        view?.decibelAnimation?.run {
                            addDecibel(decibel)
                        }
                        // Counted samples start at count 3. The average there is (avg × 0 + d3) /
                        // 1 = d3, and at count 4 it is (d3 × 1 + d4) / 2, which is the mean of the
                        // samples counted so far.
                        if (decibel < minDecibel) {
                            minDecibel = decibel
                        }
                        if (decibel > maxDecibel) {
                            maxDecibel = decibel
                        }
                        // running average over the counted samples
                        avgDecibel = (avgDecibel * (count - 3) + decibel) / (count - 2)
                    }
                }
            }
        }, 100, 100)
    }

    private fun stopDecibelTest() {
        // The timer is cancelled before recording stops, so no further polls are posted.
        timer?.cancel()
        timer = null
        noiseTest?.stopRecording()
        requireView().startButton.isSelected = false
        requireView().startButton.text = "开始测试"
        // The file is captured and noiseTest is cleared right away, so a later call finds nothing
        // to save. A call with no running test only resets the button.
        noiseTest?.file.also { noiseTest = null }?.run {
            // A row is saved only when getDecibelDes returns a value. Inside this block, this is
            // that value and is passed to DecibelInfo.
            getDecibelDes(avgDecibel)?.run {
                val player = MediaPlayer()
                try {
                    player.setDataSource(absolutePath)
                    // On an error the player is released, and returning true marks the error as
                    // handled.
                    player.setOnErrorListener { mp, _, _ -> mp.release(); true }
                    player.prepareAsync()
                    // Preparing only reads the duration. The player is released before the row is
                    // built.
                    player.setOnPreparedListener {
                        val duration = it.duration
                        it.release()
                        // Recordings shorter than 500 ms are not stored.
                        if (duration < 500) {
                            return@setOnPreparedListener
                        }
                        // The start time is the current time minus the duration. The note label is
                        // numbered from the current item count plus one.
                        DecibelDBManager.getInstance()
                            .insert(
                                DecibelInfo(
                                    minDecibel,
                                    maxDecibel,
                                    avgDecibel,
                                    absolutePath,
                                    this,
                                    "备注${DecibelDBManager.getInstance().itemCount + 1}",
                                    System.currentTimeMillis() - duration,
                                    duration.toLong()
                                )
                            )

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    player.release()
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // When the stored isvip flag is true, both ad containers are hidden on every resume.
        if (SPUtil.getInstance().getBoolean("isvip", false)) {
            gone(requireView().frameLayoutAd, requireView().bannerAd)
        } else {
            visible(requireView().frameLayoutAd, requireView().bannerAd)
        }
    }

    override fun onDestroyView() {
        // This runs before super while requireView still returns the view, so any running test is
        // stopped and saved when the view goes away.
        stopDecibelTest()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This cancels the wave animation and destroys the ad controller built in initView.
        waveHelper.cancel()
        adController?.destroy()
        super.onDestroy()
    }

}
