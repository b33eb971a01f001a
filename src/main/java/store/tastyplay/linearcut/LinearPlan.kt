package store.tastyplay.linearcut

// A cutting plan: the bars used, the pieces that did not fit, and the stock left unused.
data class LinearPlan(val bars: List<LinearBar>, val unplaced: List<LinearPiece>, val unused: List<LinearStock>, val usefulMinimum: Long) {
    /**
     * Counts only stock that was cut; entries in unused add nothing here.
     */
    val inputLength: Long get() = bars.sumOf { it.stock.length }
    /**
     * Sums placed parts only; pieces in unplaced add nothing.
     */
    val partLength: Long get() = bars.sumOf { it.partLength }
    // Short offcuts are just waste; only clear useful areas survive as saved material.
    val usefulRemainder: Long get() = bars.filter { it.remaining >= usefulMinimum && it.remaining > 0 }.sumOf { it.remaining }

    // Trim on both ends, kerf and offcuts shorter than the useful minimum all count as loss.
    val loss: Long get() = bars.sumOf { it.trimEach * 2 + it.kerfLoss + if (it.remaining < usefulMinimum) it.remaining else 0L }
}
