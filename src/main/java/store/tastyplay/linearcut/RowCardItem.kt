/*
 * Renders one stock row of a lazy list as a LengthCard labelled Заготовка, wiring its edit and
 * delete callbacks to click handlers over the shared form and removal states.
 */
package store.tastyplay.linearcut

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

private class RowCardItem(
    private val items: List<JSONObject>,
    private val book: DeskBook,
    private val editRow: MutableState<JSONObject?>,
    private val rowForm: MutableState<String?>,
    private val removal: MutableState<Pair<String, JSONObject>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Editing is offered only while the book is not locked.
        val editable = !book.locked
        LengthCard(
            row = item,
            label = "Заготовка",
            canEdit = editable,
            onEdit = { StocksRowEditClick(item, editRow, rowForm)() },
            onDelete = { StocksRowRemoveClick(item, removal)() }
        )
    }
}
