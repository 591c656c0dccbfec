/*
 * Enum of visual themes where each constant overrides properties that return drawable and color
 * resource ids. code is a short label, for example "TH", that the application sends with the
 * theme-selection analytics event.
 */
package com.selrivio.puzzle.sudoku

import androidx.annotation.ColorRes

enum class Theme(id: Int, val code: String) {
    THEME_1(1, "TH") {
        override val icon: Int
            get() = R.drawable.popup_card_bg
        override val backgroundColor: Int
            get() = R.color.black
        override val popupBackground: Int
            get() = R.drawable.popup_bg_bg
        override val foregroundColor: Int
            get() = R.color.white
    };

    abstract val icon: Int
    abstract val backgroundColor: Int
    abstract val popupBackground: Int

    @get:ColorRes
    abstract val foregroundColor: Int
}
