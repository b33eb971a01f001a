/*
 * One requested piece copy, identified by its row and instance number.
 */
package store.tastyplay.linearcut

data class LinearPiece(val rowId: String, val name: String, val length: Long,
    val instance: Int)
