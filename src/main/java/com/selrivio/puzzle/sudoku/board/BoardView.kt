/*
 * Custom view that draws a 9x9 Sudoku board and reports touched cells. onMeasure makes the view
 * square. onDraw places the board inside a margin, sizes cells and text from it, and then draws
 * highlights, grid lines and digits or notes in that order, so later layers paint over earlier
 * ones. A touch does not change the selection. It only reports a row and column to the listener,
 * and the caller must call selectCell to move the highlight. The selected row and column plus
 * highlightValue, which is derived from the selected cell, drive all shading.
 */
package com.selrivio.puzzle.sudoku.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.popup.FontHelper
import app.puzzle.Board
import com.selrivio.puzzle.sudoku.R

/**
 * BoardView represents the visual grid of the Sudoku board.
 */
class BoardView(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {
    /**
     * Top-left corner of the board inside the view. It is recomputed on each onDraw together with
     * end, the bottom-right corner.
     */
    private var origin: PointF = PointF(0f, 0f)
    private var end: PointF
    private val thinLinePaint: Paint
    private val boldLinePaint: Paint
    private val selectedPaint: Paint
    private val sameValuePaint: Paint
    private val relatedPaint: Paint
    private val textPaint: Paint
    private val givenTextPaint: Paint
    private val notePaint: Paint
    private val wrongPaint: Paint
    private var sudoku: Board? = null
    /**
     * One third of a cell. Notes sit in a 3x3 sub-grid of this size inside an empty cell.
     */
    private var blockCellSize: Float = 0f
    private var cellSize: Float = 0f
    /**
     * Value of the selected cell, or 0 when there is none. Cells with this same non-zero value get
     * sameValuePaint.
     */
    private var highlightValue: Int = 0

    // Selected column (x)
    private var selectedCol: Int = 0

    // Selected row (y)
    private var selectedRow: Int = 0
    /**
     * Stays null until setOnCellSelectedListener is called. selectCellAt dereferences it with !!,
     * so a touch before that throws.
     */
    private var listener: CellSelectionListener?
    private val gridSize: Int = 9
    private val boxSize: Int = gridSize / 3

    init {
        boldLinePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.BLACK
            strokeWidth = resources.getDimension(R.dimen.board_line_bold)
        }
        thinLinePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.BLACK
            strokeWidth = resources.getDimension(R.dimen.board_line_thin)
        }

        selectedPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE;
            color = Color.parseColor("#9ccbff")
        }
        sameValuePaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE;
            color = Color.parseColor("#4F969796")
        }
        relatedPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE;
            color = Color.parseColor("#cad5dd")
        }
        textPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE;
            color = Color.BLACK
            textSize = resources.getDimension(R.dimen.board_digit_text)
        }
        givenTextPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE;
            color = resources.getColor(R.color.t2_p1_color)
            textSize = resources.getDimension(R.dimen.board_digit_text)
        }
        notePaint = Paint().apply {
            color = resources.getColor(R.color.game_mode_tv_color)
            textSize = resources.getDimension(R.dimen.board_note_text)
            textAlign = Paint.Align.LEFT
            typeface = FontHelper.loadTypeface(context)
        }
        wrongPaint = Paint().apply {
            style = Paint.Style.FILL_AND_STROKE;
            color = Color.RED
            textSize = resources.getDimension(R.dimen.board_digit_text)
        }
        listener = null
        end = PointF(0f, 0f)
    }

    fun setOnCellSelectedListener(listener: CellSelectionListener) {
        this.listener = listener
    }

    fun setSudoku(sudoku: Board) {
        this.sudoku = sudoku
        updateHighlightValue()
        invalidate()
    }

    fun selectCell(y: Int, x: Int) {
        selectedRow = y
        selectedCol = x
        updateHighlightValue()
        invalidate()
    }

    /**
     * Runs on every board or selection change so the shading stays in sync. An unset board or a
     * null cell gives 0, which never matches because drawCells only shades non-zero values.
     */
    private fun updateHighlightValue() {
        val value = sudoku?.getCell(selectedRow, selectedCol)?.getValue()
        highlightValue = value ?: 0
    }

    private fun drawGridLines(canvas: Canvas) {
        // Draws 10 lines each way. Vertical lines are bold only at 3 and 6, while horizontal lines
        // are bold at 0, 3, 6 and 9. For example, i = 9 gives a thin right edge and a bold bottom
        // edge.
        for (i in 0..gridSize) {
            canvas.drawLine(
                origin.x + i * cellSize, origin.y, origin.x + i * cellSize, end.y,
                if ((i % (boxSize) == 0) && (i != 0 && i != gridSize)) {
                    boldLinePaint
                } else {
                    thinLinePaint
                }
            )
            canvas.drawLine(
                origin.x, origin.y + i * cellSize, end.x, origin.y + i * cellSize,
                if ((i % boxSize) == 0) {
                    boldLinePaint
                } else {
                    thinLinePaint
                }
            )
        }
    }

    /**
     * Empty cells (value 0) draw their notes. Filled cells draw their digit, shaded first when it
     * matches highlightValue.
     */
    private fun drawCells(canvas: Canvas) {
        sudoku?.getCells()?.forEach {
            if (it.getValue() == 0) {
                it.getNotes().forEach { no ->
                    val noteIndex = no - 1
                    val noteY = noteIndex / boxSize
                    val noteX = noteIndex % boxSize
                    val noteString = no.toString()
                    val bounds = Rect()
                    notePaint.getTextBounds(noteString, 0, noteString.length, bounds)
                    val width = notePaint.measureText(noteString)
                    val height = bounds.height().toFloat()
                    // Centers the text horizontally by subtracting half the measured width, and
                    // vertically by moving the baseline down half the glyph bounds height.
                    canvas.drawText(
                        noteString, origin.x + it.getCol() * cellSize + noteX * blockCellSize +
                                blockCellSize / 2f - width / 2.0f, origin.y + it.getRow() * cellSize +
                                noteY * blockCellSize + blockCellSize / 2f + height / 2.0f,
                        notePaint
                    )
                }
            } else {
                val y = it.getRow()
                val x = it.getCol()
                val string = it.getValue().toString()
                if (it.getValue() != 0 && it.getValue() == highlightValue) {
                    fillCell(canvas, y, x, sameValuePaint)
                    if (it.getRow() == selectedRow && it.getCol() == selectedCol) {
                        // Repaints the selected cell over the same-value shade so it stays
                        // distinct from other cells that hold the same digit.
                        fillCell(canvas, y, x, selectedPaint)
                    }
                }
                val paint = if (it.isCorrect()) givenTextPaint else wrongPaint
                val bounds = Rect()
                paint.getTextBounds(string, 0, string.length, bounds)
                val width = paint.measureText(string)
                val height = bounds.height()
                // Every filled digit is drawn first in textPaint. For editable cells it is drawn
                // again at the same spot with the paint chosen from isCorrect, which covers the
                // first pass.
                canvas.drawText(
                    string, origin.x + x.toFloat() * cellSize + cellSize / 2f -
                            width / 2.0f, origin.y + y.toFloat() * cellSize + cellSize / 2f +
                            height / 2, textPaint
                )
                val bd = sudoku
                if (bd != null && bd.isEditable(y, x)) {
                    canvas.drawText(
                        string, origin.x + x.toFloat() * cellSize +
                                cellSize / 2f - width / 2.0f, origin.y + y.toFloat() * cellSize +
                                cellSize / 2f + height / 2, paint
                    )
                }
            }
        }
        // Lines are drawn again after the cells so cell shading cannot cover them.
        drawGridLines(canvas)
    }

    /**
     * Fills the whole square of row y, column x with the given paint.
     */
    private fun fillCell(canvas: Canvas, y: Int, x: Int, paint: Paint) {
        canvas.drawRect(
            origin.x + x * cellSize, origin.y + y * cellSize, origin.x +
                    x * cellSize + cellSize, origin.y + y * cellSize + cellSize, paint
        )
    }

    private fun drawHighlights(canvas: Canvas) {
        // -1 means no selection; selectCellAt can produce it for a touch beyond the grid.
        if (selectedRow == -1 || selectedCol == -1) {
            return
        }
        for (y in 0 until gridSize) {
            for (x in 0 until gridSize) {
                if (y == selectedRow && x == selectedCol) {
                    fillCell(canvas, y, x, selectedPaint)
                } else if (y == selectedRow || x == selectedCol || x / boxSize == selectedCol / boxSize && y / boxSize == selectedRow / boxSize) {
                    fillCell(canvas, y, x, relatedPaint)
                }
            }
        }
    }

    /**
     * Converts touch coordinates into cell indices. For example, with origin.x 10 and cellSize 40,
     * x = 95 gives 85 / 40 = 2.125, which truncates to column 2. Indices of 9 or more become -1.
     * toInt truncates toward zero, so a touch less than one cell above or left of the board maps
     * to 0.
     */
    private fun selectCellAt(x: Float, y: Float) {
        var row = ((y - origin.y) / cellSize).toInt()
        var col = ((x - origin.x) / cellSize).toInt()
        if (col >= gridSize) {
            col = -1
        }
        if (row >= gridSize) {
            row = -1
        }
        listener!!.onCellSelected(row, col)
    }

    /**
     * Cells are one ninth of the board side, and digits are two thirds of a cell. For example, a
     * 900 px side gives cells of 100, sub-cells of about 33.3 and text of about 66.7.
     */
    private fun updateTextSizes(measuredDimension: Int) {
        cellSize = measuredDimension.toFloat() / gridSize
        blockCellSize = cellSize / boxSize
        textPaint.textSize = cellSize / 1.5f
        givenTextPaint.textSize = cellSize / 1.5f
        wrongPaint.textSize = cellSize / 1.5f
    }

    /**
     * Fits the board to the shorter side minus an offset on each side, and centers it horizontally
     * when width is not less than height. For example, a 1000x800 view with offset 10 gives a side
     * of 780, origin (110, 10) and end (890, 790).
     */
    override fun onDraw(canvas: Canvas) {
        val offset = resources.getDimension(R.dimen.board_offset)
        val doubleOffset = 2 * offset
        var measuredDimension = width - doubleOffset
        if (width < height) {
            origin = PointF(offset, offset)
            end = PointF(width - offset, width - offset)
        } else {
            measuredDimension = height - doubleOffset
            origin = PointF(offset + (width - height) / 2.0f, offset)
            end = PointF(height + (width - height) / 2f - offset, height - offset)
        }
        updateTextSizes(measuredDimension.toInt())
        drawHighlights(canvas)
        drawGridLines(canvas)
        drawCells(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The smaller of the two spec sizes is used for both sides, which keeps the view square.
        val size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(size, size)
    }

    /**
     * Only ACTION_DOWN selects a cell. Consuming it keeps the rest of the gesture coming to this
     * view, where those events are ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            selectCellAt(event.x, event.y)
            return true
        }
        return false
    }

    /**
     * Receives the row and column of a touch, either of which is -1 when it falls beyond the last
     * cell.
     */
    interface CellSelectionListener {
        fun onCellSelected(row: Int, col: Int)
    }
}
