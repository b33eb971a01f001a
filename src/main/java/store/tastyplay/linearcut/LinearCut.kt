/*
 * One placed piece with its span on the bar and its saw loss.
 */
package store.tastyplay.linearcut

data class LinearCut(val piece: LinearPiece, val start: Long, val end: Long,
    val sawLoss: Long)
