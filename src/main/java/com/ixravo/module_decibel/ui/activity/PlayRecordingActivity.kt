/*
 * Reads the DecibelInfo extra and prints its values, then prepares a MediaPlayer on its path and
 * starts playback at once by clicking the play button in code. The one player lives as long as the
 * activity and is released in onDestroy.
 */
package com.ixravo.module_decibel.ui.activity

import android.media.MediaPlayer
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.toast
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import kotlinx.android.synthetic.main.activity_play_recording.*

/** Plays the recording of the [DecibelInfo] in extra "decibel_info" and shows its values. */
class PlayRecordingActivity : BaseActivity() {
    private val player = MediaPlayer()

    override fun getLayoutId() = R.layout.activity_play_recording

    override fun isActionBar() = true

    override fun initView() {
        setTitleText("播放录音")
        val info = intent.getSerializableExtra("decibel_info") as DecibelInfo
        recordInfo.text = "%s\n%s\n平均 %.1f dB\n最小 %.1f dB\n最大 %.1f dB\n时长 %d秒"
            .format(info.remark, info.des, info.avg, info.min, info.max, info.duration / 1000)
        try {
            player.setDataSource(info.path)
            player.prepare()
        } catch (e: Exception) {
            toast(this, "录音无法播放")
            // Returning here leaves the button without a click listener, so nothing can be played
            // from this screen.
            return
        }
        player.setOnCompletionListener { playButton.text = "播放" }
        playButton.setOnClickListener {
            if (player.isPlaying) player.pause() else player.start()
            // The label is set after toggling, so it names what the next tap will do.
            playButton.text = if (player.isPlaying) "暂停" else "播放"
        }
        playButton.performClick()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
