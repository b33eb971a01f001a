package store.tastyplay.linearcut

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Lazy list content of the main screen for the current phase:
// 0 - projects, 1 - stocks and parts of the selected project, 2 - cutting plan, 3 - launch panel.
private fun LazyListScope.linearAppContent(
    projects: List<JSONObject>,
    selectedProject: JSONObject?,
    phase: MutableIntState,
    deskBook: DeskBook,
    projectSelection: MutableState<JSONObject?>,
    editorOpen: MutableState<Boolean>,
    savedProject: MutableState<JSONObject?>,
    message: MutableState<String>,
    pendingDelete: MutableState<JSONObject?>,
    editingPart: MutableState<JSONObject?>,
    editingKind: MutableState<String>,
    plan: MutableState<LinearPlan?>,
    planKey: String,
    planProject: MutableState<String?>,
    planError: MutableState<String>,
    scope: CoroutineScope,
    action: Function2<*, *, *>,
    context: Context,
    launching: MutableState<Boolean?>,
    launcher: ManagedActivityResultLauncher<*, *>,
) {
    if (phase.intValue == 0) {
        item {
            DeskNotice("Трубы, прутки и профиль. Один материал и сечение на проект; длины в мм, с точностью 0,1 мм. Расчёт не списывает склад.")
            // New projects are blocked while the book is locked or once 50 projects exist.
            DeskAction("Новый проект", !deskBook.locked && projects.size < 50) {
                // A null selection opens the editor for a new project rather than an existing one.
                projectSelection.value = null
                editorOpen.value = true
            }
            OutlinedButton(
                {
                    if (saveProject(deskBook, projects, savedProject, message, builtinLinearDemo())) {
                        message.value = "Добавлен вымышленный пример DEMO."
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !deskBook.locked && projects.size < 50 && projects.none {
                    // Once any project name starts with "DEMO ·", the button is disabled, so at
                    // most one such project is added through it.
                    it.getString("name").startsWith("DEMO ·")
                },
            ) { Text("Добавить DEMO") }
        }
        // Lazy list keys must be unique, so two projects with the same id would make the list
        // throw.
        items(projects, { it.getString("id") }) { row ->
            DeskRow(
                row.getString("name"),
                "${row.getString("material")} · ${row.getString("section")} · ${row.getJSONArray("parts").length()} поз.",
                if (row.getString("id") == savedProject.value?.getString("id")) "Проект сохранен" else null,
                ColorTeal,
                "ОТКРЫТЬ",
                {
                    // The opened project also becomes savedProject, so its row shows the saved
                    // badge.
                    savedProject.value = row
                    phase.intValue = 1
                },
                "ИЗМЕНИТЬ",
                {
                    projectSelection.value = row
                    editorOpen.value = true
                },
                "УД.",
                { if (!deskBook.locked) pendingDelete.value = row },
            )
        }
        if (projects.isEmpty()) item { EmptyProjectsNotice() }
    }
    if (phase.intValue == 1) {
        item { partsPanel(selectedProject, deskBook, projectSelection, editorOpen, editingPart, editingKind) }
        val stocks = selectedProject?.stocks().orEmpty()
        // Stocks and parts share one lazy list, so the "stock-" and "part-" prefixes keep equal
        // ids from giving two items the same key.
        items(stocks, { "stock-${it.getString("id")}" }) { row ->
            DeskRow(
                row.getString("name"),
                "${row.getDouble("length").mm()} мм × ${row.getInt("quantity")}",
                null,
                ColorTeal,
                "ИЗМЕНИТЬ",
                {
                    editingPart.value = row
                    editingKind.value = "stocks"
                },
                "УД.",
                { if (!deskBook.locked) pendingDelete.value = row },
            )
        }
        // A null editingPart with kind "parts" opens the editor for a new part, limited to 60
        // parts per project.
        item { if (selectedProject != null) { HorizontalDivider(); DeskAction("Добавить деталь", !deskBook.locked && selectedProject.parts().size < 60) { editingPart.value = null; editingKind.value = "parts" } } }
        val parts = selectedProject?.parts().orEmpty()
        items(parts, { "part-${it.getString("id")}" }) { row ->
            DeskRow(
                row.getString("name"),
                "${row.getInt("quantity")} × ${row.getDouble("length").mm()} мм",
                null,
                ColorTeal,
                "ИЗМЕНИТЬ",
                {
                    editingPart.value = row
                    editingKind.value = "parts"
                },
                "УД.",
                { if (!deskBook.locked) pendingDelete.value = row },
            )
        }
        item { if (selectedProject != null) DeskAction("Посмотреть план") { phase.intValue = 2 } }
    }
    if (phase.intValue == 2) {
        // A plan calculated for another project state is not shown
        val calculated = plan.value.takeIf { planProject.value == planKey }
        item {
            Text(selectedProject?.getString("name") ?: "Нет выбранного проекта", fontSize = 20.sp)
            // A plan computed for another project state counts as not calculated, so the loading
            // text shows until a matching plan or an error arrives.
            if (selectedProject != null && calculated == null && planError.value.isEmpty()) Text("Считаем раскрой…")
            calculated?.let { result ->
                val required = result.bars.sumOf { it.cuts.size }
                DeskNotice("Хлыстов ${result.bars.size} · размещено деталей $required · не размещено ${result.unplaced.size}.")
                Text("Деловые остатки ${result.usefulRemainder.mm()} мм · потери ${result.loss.mm()} мм", fontSize = 14.sp)
                Text("Лучший из четырёх жадных вариантов. Математический минимум не гарантируется. Начало и конец детали указаны от левого края хлыста.", fontSize = 12.sp)
            }
        }
        // Bars carry no id, so their position in the plan is the key.
        items(calculated?.bars?.withIndex()?.toList().orEmpty(), { it.index }) { bar -> BarCanvas(bar) }
        if (calculated != null && calculated.unplaced.isNotEmpty()) {
            item {
                DeskNotice("Не размещено ${calculated.unplaced.size} деталей. Возможно, не хватает заготовок или полезной длины с учётом торцовки и пропила.")
                // Each unplaced copy is listed separately; grouping by rowId gives one line per
                // part row with its copy count.
                calculated.unplaced.groupBy { it.rowId }.values.forEach { group -> Text("${group.first().name}: ${group.first().length.mm()} мм × ${group.size}") }
            }
        }
        if (calculated != null) item { planPanel(calculated, selectedProject, scope, action, context, launching, message) }
    }
    if (phase.intValue == 3) item { launchPanel(deskBook, scope, action, context, launcher, launching, message) }
}
