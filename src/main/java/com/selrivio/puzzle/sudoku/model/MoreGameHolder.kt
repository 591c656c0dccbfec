/*
 * Mutable holder for another game's listing fields, each a nullable string except the integer id.
 */
package com.selrivio.puzzle.sudoku.model

class MoreGameHolder {
    var id = 0
    var title: String? = null
    var url: String? = null
    var desc: String? = null
    var packageName: String? = null
    var cta: String? = null
    var titleV2: String? = null
    var descV2: String? = null
}
