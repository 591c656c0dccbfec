/*
 * Holds one square's position, digit, flags and pencil marks as plain mutable state. The setters
 * store what they are given without a range check, so any bounds on value and notes are kept by
 * callers.
 */
package app.puzzle

/**
 * A value of 0 means the cell is empty. Board derives box from row and column, so callers pass a
 * consistent triple.
 */
class Cell(private val row: Int, private val col: Int, private val box: Int, private var value: Int) {
    /**
     * A new cell is not editable and counts as correct until setEditable and setCorrect say
     * otherwise.
     */
    private var editable = false
    private var correct = true
    private val notes = mutableSetOf<Int>()

    fun getBox() = box

    fun isEditable(): Boolean = editable

    fun getCol() = col

    /**
     * This returns the live set, not a copy, so edits by callers change this cell's notes.
     */
    fun getNotes(): MutableSet<Int> = notes

    fun getRow() = row

    fun getValue(): Int = value

    fun isCorrect() = correct

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    fun setCorrect(correct: Boolean) {
        this.correct = correct
    }

    fun setValue(value: Int) {
        this.value = value
    }
}
