/*
 * Click handler that puts the clicked row into editRow and sets rowForm to "stocks" to mark its
 * list.
 */
package store.tastyplay.linearcut

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class StocksRowEditClick(
    private val row: JSONObject,
    private val editRow: MutableState<JSONObject?>,
    private val rowForm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editRow.value = row
        rowForm.value = "stocks"
    }
}
