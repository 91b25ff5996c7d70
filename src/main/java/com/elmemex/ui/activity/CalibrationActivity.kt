/*
 * A full-screen calibration screen: cancel closes it with no result, while ok returns the
 * rulerProofread view's unitCMLength to the caller.
 */
package com.elmemex.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_ruler_proofread_cjy.*

/**
 * 尺子校准界面
 */
class CalibrationActivity : AppCompatActivity() {
    companion object {
        const val proofreadResultKey = "proofread_result_key"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ruler_proofread_cjy)
        // Hides the status bar while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)


        initClick()
    }

    private fun initClick() {

        cancel.setOnClickListener {
            // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
            finish()
        }

        ok.setOnClickListener {
            val intent = Intent()
            // The caller reads the calibrated length from the extra under
            // CalibrationActivity.proofreadResultKey.
            intent.putExtra(CalibrationActivity.proofreadResultKey, rulerProofread.unitCMLength)
            // 321 is the code RulerActivity reads as a confirmed calibration.
            setResult(321, intent)
            finish()
        }

    }


}
