package store.tastyplay.linearcut

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Helpers that copy a backup, save or delete a row of a project, and the card that shows one length row
// with its buttons.

// Writes the backup out as a JSON file; if the backup cannot be built, only a status message is shown.
private fun copyBackup(
    book: DeskBook,
    context: Context,
    scope: CoroutineScope,
    backupOut: MutableState<String>,
    launchOutput: (String, String) -> Unit,
    status: MutableState<String>
) = runCatching { book.backup() }.fold({ bytes ->
    output(context, scope, backupOut, launchOutput, status, "linear-cut-copy.json", "application/json") { bytes }
}, { status.value = "Копия недоступна; исходные данные сохранены." })

// Updates the edited row (or a new one) in the project's stocks or parts and saves the project.
private fun saveRow(
    kind: String,
    project: JSONObject,
    selectedRow: MutableState<JSONObject?>,
    book: DeskBook,
    currentProjects: List<JSONObject>,
    status: MutableState<String>,
    error: MutableState<String>,
    rowError: MutableState<String?>,
    name: String,
    length: Long,
    qty: Int,
) = (selectedRow.value?.fresh() ?: newLinearRow(name, length, qty))
    .put("name", name.trim())
    .put("length", length)
    .put("qty", qty)
    .let { row ->
        val rows = if (kind == "stocks") { stocks(project) } else { parts(project) }
        // kind is both the row selector and the JSON key written back, so callers pass "stocks" or
        // "parts".
        project.fresh().put(kind, replaceLinearRow(rows, row))
    }
    .let { saveProject(book, currentProjects, status, error, it) }
    .also { if (it) { rowError.value = null } }

// Removes a whole project, or a single stock/part row of the selected project.
private fun deleteRow(
    kind: String,
    book: DeskBook,
    currentProjects: List<JSONObject>,
    selectedProject: JSONObject?,
    row: JSONObject,
    selectedId: MutableState<String?>,
    selectedRow: MutableState<Pair<String, JSONObject>?>,
    error: MutableState<String>,
) {
    // "project" removes the project whose id matches row's id; any other kind deletes a row of the
    // selected project.
    if (kind == "project") {
        // If no project has that id, the book is saved with its projects unchanged.
        book.copy()
            .put("projects", JSONArray(currentProjects.filterNot { it.getString("id") == row.getString("id") }))
            .let { next ->
                if (book.save(next)) {
                    // Selection is cleared only when save returns true, so a failed save leaves
                    // the project selected.
                    selectedId.value = null
                    selectedRow.value = null
                }
            }
    } else {
        // With no project selected, deleting a row does nothing.
        selectedProject?.let { project ->
            val items = if (kind == "stocks") { stocks(project) } else { parts(project) }
            // Rows are matched by "id", so every row sharing that id is removed.
            project.fresh()
                .put(kind, JSONArray(items.filterNot { it.getString("id") == row.getString("id") }))
                .let { saveProject(book, currentProjects, selectedId, error, it) }
                .also { if (it) { selectedRow.value = null } }
        }
    }
}

@Composable
private fun LengthCard(
    row: JSONObject,
    label: String,
    canEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp)) {
        // org.json getters throw if "name", "length" or "qty" is absent, so each row must carry
        // all three.
        Text(row.getString("name"), fontSize = 18.sp)
        Text("$label · ${mm(row.getLong("length"))} мм × ${row.getInt("qty")}")
        Row {
            // Both buttons share canEdit, so delete is disabled exactly when edit is.
            TextButton(onEdit, enabled = canEdit) { Text("Изменить") }
            TextButton(onDelete, enabled = canEdit) { Text("Удалить") }
        }
    }
}
