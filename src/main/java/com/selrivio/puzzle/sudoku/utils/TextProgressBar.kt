/*
 * Draws a progress bar with a line of text centred on it, defaulting to the loader string in the
 * button color; callers can swap the text or its color.
 */
package com.selrivio.puzzle.sudoku.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar
import app.popup.FontHelper
import com.selrivio.puzzle.sudoku.R

class TextProgressBar(context: Context, attrs: AttributeSet) : ProgressBar(context, attrs) {

    private var loadingText: String = resources.getString(R.string.loader)

    private var textPaint: Paint = Paint().apply {
        color = context.resources.getColor(R.color.button_color)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Size and typeface are applied on every draw, before the text is measured and drawn.
        textPaint.textSize = resources.getDimension(R.dimen.dimen_30)
        textPaint.typeface = FontHelper.loadTypeface(context)
        val bounds = Rect()
        textPaint.getTextBounds(loadingText, 0, loadingText.length, bounds)

        // Center the text in the ProgressBar
        val x = (width / 2) - bounds.centerX()
        // Subtracting the bounds' centre corrects for the glyphs' offset from the drawing origin:
        // a 200-pixel width and bounds centred at x 40 give x 60, and y is worked out the same way
        // against the baseline.
        val y = (height / 2) - bounds.centerY()

        canvas.drawText(loadingText, x.toFloat(), y.toFloat(), textPaint)
    }

    fun setText(text: String) {
        loadingText = text
        drawableStateChanged()
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        drawableStateChanged()
    }
}
