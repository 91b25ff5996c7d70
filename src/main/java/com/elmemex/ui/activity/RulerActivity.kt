/*
 * Shows a scrollable ruler whose tick spacing comes from a saved pixels-per-centimetre value,
 * falling back to the screen's physical 10 mm size when none is saved. Scroll positions from the
 * ruler view are shown as centimetres. The calibration screen is opened for a result: code 321
 * saves the returned value, code 111 saves the screen default again, and either one resets the
 * tick spacing and redraws. The reset and continue buttons pass straight to the ruler view.
 */
package com.elmemex.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elmemex.base.BaseConstant
import com.elmemex.base.util.SPUtil
import com.elmemex.measure.R
import com.elmemex.widget.MyRuleView3

class RulerActivity() : AppCompatActivity() {

    /**
     * Preference key for pixels per centimetre; a saved 0f is treated the same as no value.
     */
    private val PX_KEY: String = "px_key"

    private var isDividingScroll = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ruler)

        var pxForCM = SPUtil.getInstance().getFloat(PX_KEY,0f)
        // Both a missing value and a saved zero fall back to the screen's physical size of 10 mm.
        if(pxForCM == 0f){
            pxForCM = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM,
                10f,
                BaseConstant.application.resources.displayMetrics
            )
        }

        // Each tick is a tenth of the centimetre value; for example, 63 px/cm gives 6.3 px per
        // tick.
        findViewById<MyRuleView3>(R.id.scroll_dividing_rule_view).setScaleMargin(pxForCM/10)
            .setTextLineMargin(30)
            .bindMoneyData(0, 10000, 1,object : MyRuleView3.OnScrollListener{
                override fun onScaleScrollChanged(scale: Long) {
                    isDividingScroll = true
                    // The scale is in tenths of a centimetre, so 125 shows as " 12.5CM" (width 5,
                    // one decimal).
                    findViewById<TextView>(R.id.resultBtn).text = String.format("%5.1fCM", scale / 10f)
                }
            })

        //回退
        findViewById<ImageView>(R.id.goBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                this@RulerActivity.finish()
            }
        })

        //校准
        findViewById<ImageView>(R.id.calibration).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val intent = Intent(this@RulerActivity,CalibrationActivity::class.java)
                // Request code 123 must match the check in onActivityResult.
                startActivityForResult(intent,123)
            }
        })


        findViewById<TextView>(R.id.resetBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                findViewById<MyRuleView3>(R.id.scroll_dividing_rule_view).toReSet()
            }
        })

        findViewById<TextView>(R.id.continueBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Moving on is only possible when the ruler view allows it.
                if (findViewById<MyRuleView3>(R.id.scroll_dividing_rule_view).canContinue()) {
                    findViewById<MyRuleView3>(R.id.scroll_dividing_rule_view).toNowScale()
                }
            }
        })

    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123 && resultCode == 321){
            // A success result with no data is ignored and the current spacing stays.
            data?:return
            val pxValue = data.getFloatExtra(CalibrationActivity.proofreadResultKey,0f)
            // The value is saved so the next onCreate uses it; a returned 0f would fall back to
            // the default on the next launch.
            SPUtil.getInstance().putFloat(PX_KEY,pxValue)
            // invalidate redraws the ruler with the new spacing right away.
            findViewById<MyRuleView3>(R.id.scroll_dividing_rule_view).setScaleMargin(pxValue/10).invalidate()
        }else if (requestCode == 123 && resultCode == 111){
            //恢复默认值
            val pxValue = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM,
                10f,
                BaseConstant.application.resources.displayMetrics
            )
            // This replaces any saved calibration with the screen default.
            SPUtil.getInstance().putFloat(PX_KEY,pxValue)
            findViewById<MyRuleView3>(R.id.scroll_dividing_rule_view).setScaleMargin(pxValue/10).invalidate()
        }
    }


}
