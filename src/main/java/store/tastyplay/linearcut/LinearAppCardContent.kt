/*
 * Renders one project as a card body: its name, the summed quantities of its stock and part rows,
 * and its kerf and trim values shown through mm. Fields are read with getString, getLong and
 * getInt, so a missing key or a non-numeric qty throws JSONException during composition. The
 * buttons only write shared state. The first row passes project, selected and tab to the editor
 * actions, and the second passes project to actions that work with editProject and projectForm, or
 * with removal. Edit and remove are disabled while book.locked is true.
 */
package store.tastyplay.linearcut

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class LinearAppCardContent(
    private val project: JSONObject,
    private val selected: MutableState<String?>,
    private val tab: MutableIntState,
    private val book: DeskBook,
    private val editProject: MutableState<JSONObject?>,
    private val projectForm: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(project.getString("name"), fontSize = 19.sp)
            // Sums qty over every row, so an empty list gives 0; rows with qty 2 and 3 show 5.
            val stockQty = project.stocks().sumOf { it.getInt("qty") }
            val partQty = project.parts().sumOf { it.getInt("qty") }
            Text("Заготовок: $stockQty · деталей: $partQty")
            Text("Пропил ${mm(project.getLong("kerf"))} мм · торцовка ${mm(project.getLong("trim"))} мм с конца", fontSize = 13.sp)
            Row {
                // remember keyed on project keeps one click object across recompositions and
                // builds a new one only when a different project is passed.
                TextButton(onClick = remember(project) { OpenStocksEditor(project, selected, tab) }) { Text("Заготовки") }
                TextButton(onClick = remember(project) { OpenPartsEditor(project, selected, tab) }) { Text("Список деталей") }
            }
            Row {
                TextButton(enabled = !book.locked, onClick = remember(project) { EditProjectAction(project, editProject, projectForm) }) { Text("Изменить") }
                TextButton(enabled = !book.locked, onClick = remember(project) { RemoveProjectAction(project, removal) }) { Text("Удалить проект") }
            }
        }
    }
}
