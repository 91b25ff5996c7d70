/*
 * Draws the text view shifted right by half its free width, never to the left.
 */
package com.lorvetro.module.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view whose left drawable and text are centred together. */
class DrawableCenterTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    override fun onDraw(canvas: Canvas) {
        val icon = compoundDrawables[0]
        val content = paint.measureText(text.toString()) + (icon?.run { intrinsicWidth + compoundDrawablePadding } ?: 0)
        canvas.save()
        // E.g. width 300, no padding and content 100 shift the drawing by 100. Content wider than
        // the space gives 0, which keeps the normal layout.
        canvas.translate(((width - paddingLeft - paddingRight - content) / 2).coerceAtLeast(0f), 0f)
        super.onDraw(canvas)
        canvas.restore()
    }
}
