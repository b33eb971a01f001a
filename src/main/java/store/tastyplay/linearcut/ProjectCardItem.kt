/*
 * Renders one project entry of a lazy list as a full-width Card whose content comes from
 * LinearAppCardContent, passing the shared selection, tab, editing, form and removal states
 * through unchanged.
 */
package store.tastyplay.linearcut

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import org.json.JSONObject

/**
 * Item content for the project list; index points into items, so the list's item count must match
 * items.size.
 */
private class ProjectCardItem(
    private val items: List<JSONObject>,
    private val selected: MutableState<String?>,
    private val tab: MutableIntState,
    private val book: DeskBook,
    private val editProject: MutableState<JSONObject?>,
    private val projectForm: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val item = items[index]
        // The Card content lambda's receiver scope is handed to the content object, which is
        // invoked with it.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = { LinearAppCardContent(item, selected, tab, book, editProject, projectForm, removal)(this) }
        )
    }
}
