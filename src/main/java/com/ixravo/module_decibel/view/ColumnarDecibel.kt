/*
 * Draws a scrolling bar chart of decibel levels. Each addDecibel call appends a value to a bounded
 * queue and redraws, and once the queue is full the oldest value drops off the left. onSizeChanged
 * sets how many bars fit across the width and how many pixels stand for one decibel on a 0 to 150
 * scale. onDraw paints five horizontal guide lines, then one rounded bar per value, packed against
 * the right edge and centred vertically.
 */
package com.ixravo.module_decibel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.ixravo.module_decibel.R
import com.elmemex.base.BaseConstant
import java.util.LinkedList

class ColumnarDecibel : View {

    // 背景画笔
    private val backgroundPaint: Paint
    private val rectPaint: Paint

    constructor(context: Context) : this(context, null)

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    )

    private val decibelLinkList = LinkedList<Float>()
    private var decibelLinkListMaxSize = 0

    private var unitHighDecibel = 0f

    init {
        backgroundPaint = Paint().apply {
            color = ContextCompat.getColor(
                BaseConstant.application,
                R.color.columnarDecibelLineColor
            )
            strokeWidth = 1f
        }
        rectPaint = Paint().apply {
            color = ContextCompat.getColor(
                BaseConstant.application,
                R.color.columnarDecibelRectColor
            )
        }
    }

    fun addDecibel(decibel: Float) {
        // Before the first onSizeChanged the limit is 0, so each add removes the previous value
        // and only one is kept. Once full, each add removes one value and adds one, so the length
        // never drops below its current size even if the view shrinks; bars beyond the width then
        // start left of x = 0.
        if (decibelLinkList.size >= decibelLinkListMaxSize && decibelLinkList.isNotEmpty()) {
            decibelLinkList.removeFirst()
        }
        decibelLinkList.addLast(decibel)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 按照 宽度分成多份
        decibelLinkListMaxSize = (w / (COLUMNAR_WIDTH + COLUMNAR_WIDTH_INTERVAL)).toInt()
        // Worked example: a 300 px height gives 2 px per decibel, so 150 dB fills the full height
        // and larger values overflow it.
        unitHighDecibel = h / MAX_DECIBEL
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        drawBackground(canvas)
        drawDecibel(canvas)
    }

    // 根据分贝绘制出
    private fun drawDecibel(canvas: Canvas) {
        // Packs the bars against the right edge. With 10 bars, 14.1 px slots and a 1080 px width,
        // the first bar starts at 939 px.
        val start = width - (decibelLinkList.size * (COLUMNAR_WIDTH + COLUMNAR_WIDTH_INTERVAL))
        for ((index, decibel) in decibelLinkList.withIndex()) {
            val left = start + index * (COLUMNAR_WIDTH + COLUMNAR_WIDTH_INTERVAL)
            // Centres each bar vertically. At 60 dB with 2 px per dB on a 300 px height, the bar
            // is 120 px tall and starts at top 90.
            val top = (height - decibel * unitHighDecibel) / 2
            canvas.drawRoundRect(
                left,
                top,
                left + COLUMNAR_WIDTH,
                top + decibel * unitHighDecibel,
                COLUMNAR_WIDTH / 2,
                COLUMNAR_WIDTH / 2,
                rectPaint
            )
        }
    }

    /**
     * Draws lines at 0, 1/4, 1/2 and 3/4 of the height. The bottom line is raised by the stroke
     * width so it stays inside the view.
     */
    private fun drawBackground(canvas: Canvas) {
        // 上
        canvas.drawLine(
            0f,
            0f,
            width.toFloat(),
            0f,
            backgroundPaint
        )

        // 上 1 / 4
        canvas.drawLine(
            0f,
            height * 0.25f,
            width.toFloat(),
            height * 0.25f,
            backgroundPaint
        )

        // 上 1 / 2
        canvas.drawLine(
            0f,
            height * 0.5f,
            width.toFloat(),
            height * 0.5f,
            backgroundPaint
        )

        // 上 3 / 4
        canvas.drawLine(
            0f,
            height * 0.75f,
            width.toFloat(),
            height * 0.75f,
            backgroundPaint
        )

        // 下
        canvas.drawLine(
            0f,
            height * 1f - backgroundPaint.strokeWidth,
            width.toFloat(),
            height * 1f - backgroundPaint.strokeWidth,
            backgroundPaint
        )

    }

    companion object {

        /**
         * This value maps to the full view height, and unitHighDecibel is derived from it.
         */
        private const val MAX_DECIBEL = 150f
        /**
         * Pixels per dp, read once from the application's display metrics; it scales the bar width
         * and the gap between bars.
         */
        private val UNIT_DP = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            BaseConstant.application.resources.displayMetrics
        )

        // 柱状图单位大小
        private val COLUMNAR_WIDTH = UNIT_DP * 4

        // 柱状图间隔
        private val COLUMNAR_WIDTH_INTERVAL = UNIT_DP * 0.7f

    }
}
