package com.selrivio.puzzle.sudoku.model

/**
 * Pairs a reply email address with the feedback text.
 */
class FeedbackData(val email: String, val feedback: String)
