/*
 * Derives a bar's free space and totals from its ordered cuts, with trim kept at both stock ends.
 */
package store.tastyplay.linearcut

data class LinearBar(val stock: LinearStock, val cuts: List<LinearCut>,
    val trimEach: Long) {
    val cursor get() = cuts.lastOrNull()?.let { it.end + it.sawLoss } ?: trimEach
    /**
     * For example, a 6000 stock with trim 10 and no cuts has a cursor of 10, leaving 5980.
     */
    val remaining get() = stock.length - trimEach - cursor
    val partLength get() = cuts.fold(0L) { sum, cut -> sum + cut.piece.length }
    val kerfLoss get() = cuts.fold(0L) { sum, cut -> sum + cut.sawLoss }
}
