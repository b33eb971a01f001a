/*
 * Holds one stock bar with its source row id, name, length and instance number.
 */
package store.tastyplay.linearcut

data class LinearStock(val rowId: String, val name: String, val length: Long, val instance: Int)
