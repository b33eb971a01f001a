/*
 * Click handler that records a pending removal as the pair of "stocks" and the clicked row.
 */
package store.tastyplay.linearcut

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class StocksRowRemoveClick(
    private val row: JSONObject,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) : () -> Unit {
    override fun invoke() {
        removal.value = "stocks" to row
    }
}
