/*
 * Starts the Compose main screen of a linear cutting app and holds all of its logic; projects with
 * their stock and part rows live as JSON inside a DeskBook. LinearApp owns every piece of screen
 * state and passes the state holders down through deskLayout into linearAppContent, which picks
 * the panel from a tab index. Forms and confirm dialogs send edits through saveRow, deleteRow and
 * saveProject, which change a copy of the book and save it. The plan of the selected project is
 * recalculated off the main thread whenever that project's JSON text changes, and exports and
 * imports share one busy flag.
 */
package store.tastyplay.linearcut

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ProUi is installed before content is set, and onDestroy releases it again with this same
        // activity.
        ProUi.install(this)
        setContent {
            LinearCutTheme {
                ComposableSingletonsMainActivityKt.linearCutApp()
            }
        }
    }

    override fun onDestroy() {
        // The release runs before super.onDestroy, while the activity is still whole.
        ProUi.release(this)
        super.onDestroy()
    }
}

// Main screen: keeps the screen state, recalculates the plan of the selected project in the
// background and shows the project, row, removal and restore dialogs over the desk layout.
@Composable internal fun LinearApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val book = rememberDeskBook(LinearAppBookSeed, LinearAppBookValidator)
    val exporter = rememberDeskExporter()
    // tab takes 0 to 3, one index per tab button; a null selectedId means the first project is
    // shown.
    val tab = remember { mutableIntStateOf(0) }; val selectedId = remember { mutableStateOf<String?>(null) }
    val dialog = remember { mutableStateOf(false) }; val editing = remember { mutableStateOf<JSONObject?>(null) }
    val rowKind = remember { mutableStateOf<String?>(null) }; val editingRow = remember { mutableStateOf<JSONObject?>(null) }
    // pendingRow pairs a kind ("project", "stocks" or "parts") with the row to delete, and a
    // non-null value shows the delete dialog; a non-null restoreCandidate shows the restore
    // dialog.
    val pendingRow = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }; val restoreCandidate = remember { mutableStateOf<JSONObject?>(null) }
    // exportPending is the single busy flag that blocks a second export or import while one is
    // running.
    val exportPending = remember { mutableStateOf(false) }; val notice = remember { mutableStateOf("") }; val calculationError = remember { mutableStateOf("") }
    // calculatedKey records which project text the stored plan came from, so the plan tab can drop
    // a stale plan.
    val calculatedPlan = remember { mutableStateOf<LinearPlan?>(null) }; val calculatedKey = remember { mutableStateOf<String?>(null) }
    val projects = book.document.projects()
    // A missing or deleted id falls back to the first project, so after a delete clears selectedId
    // the first remaining project shows.
    val selected = projects.firstOrNull { it.getString("id") == selectedId.value } ?: projects.firstOrNull()
    // The key is the full JSON text of the project, so any change to its name, kerf, trim or rows
    // restarts the effect below.
    val selectedKey = selected?.toString()
    LaunchedEffect(selectedKey) {
        // The old plan and error are cleared first, so the plan tab shows the calculating text and
        // never a plan for an older state; without a project the effect stops here.
        calculatedPlan.value = null; calculatedKey.value = null; calculationError.value = ""; if (selectedKey == null) return@LaunchedEffect
        // When the key changes mid-run, the effect restarts and this coroutine is cancelled, so a
        // late result is not stored.
        val calculated = withContext(Dispatchers.Default) { calculatedPlan(selectedKey) }
        // The plan and the key it belongs to are stored together.
        calculated.onSuccess { calculatedPlan.value = it; calculatedKey.value = selectedKey }
            .onFailure { calculationError.value = "План не рассчитан. Проверьте размеры и количества; записи сохранены." }
    }
    // A null uri from a cancelled picker is passed on and ignored in onImportPicked.
    val openCopy = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImportPicked(book, scope, exportPending, context, restoreCandidate, notice, uri)
    }
    DeskLayout("Резка профиля", "Хлысты разных длин · пропил · координаты деталей") {
        deskLayout(book, projects, selected, selectedKey, scope, exporter, context, openCopy, tab, notice, calculationError, exportPending, editing, dialog, selectedId, pendingRow, editingRow, rowKind, calculatedPlan, calculatedKey)
    }
    // A null editing value builds a new project, and otherwise the edited one is used; both paths
    // then overwrite the same five fields. The lambda returns true only after a save, and only
    // then does the dialog close.
    if (dialog.value) ProjectForm(editing.value, { dialog.value = false }) { name, kerf, trim, useful, note ->
        val project = ((editing.value?.fresh() ?: newLinearProject(name, kerf, trim, useful, note)).put("name", name.trim()).put("kerf", kerf).put("trim", trim).put("useful", useful).put("note", note.trim()))
        if (saveProject(book, projects, selectedId, notice, project)) { dialog.value = false; true } else false
    }
    // The row form opens only while a kind is set and a project is selected; kind "stocks"
    // switches the form to the stock title.
    rowKind.value?.let { kind -> selected?.let { project -> RowForm(editingRow.value, kind == "stocks", { rowKind.value = null }) { name, length, qty -> saveRow(kind, project, editingRow, book, projects, selectedId, notice, rowKind, name, length, qty) } } }
    // Confirming calls deleteRow, which closes the dialog only when the save succeeds; for kind
    // "project" the text warns that the project's stocks and parts go with it.
    pendingRow.value?.let { (kind, project) -> AlertDialog(onDismissRequest = { pendingRow.value = null }, confirmButton = { TextButton(onClick = {
        deleteRow(kind, book, projects, selected, project, selectedId, pendingRow, notice)
    }) { Text("Удалить") } }, dismissButton = { TextButton(onClick = { pendingRow.value = null }) { Text("Отмена") } }, title = { Text("Удалить запись?") }, text = { Text(project.getString("name") + if (kind == "project") " — вместе с заготовками и деталями. Отмена сохранит всё." else ". План будет рассчитан заново.") }) }
    // Saving the candidate replaces the whole document, and clearing selectedId shows the first
    // project of the restored copy; if the save fails, the dialog stays open.
    restoreCandidate.value?.let { candidate -> AlertDialog(onDismissRequest = { restoreCandidate.value = null }, confirmButton = { TextButton(onClick = { if (book.save(candidate)) { selectedId.value = null; restoreCandidate.value = null; notice.value = "Копия восстановлена." } }) { Text("Заменить все записи") } }, dismissButton = { TextButton(onClick = { restoreCandidate.value = null }) { Text("Отмена") } }, title = { Text("Проверьте копию перед восстановлением") }, text = { Text("В копии проектов: ${candidate.projects().size}. Текущие будут заменены целиком. Сначала сохраните свою JSON-копию.") } ) }
}

// Form for creating a new project or editing an existing project's cutting settings.
@Composable
private fun ProjectForm(project: JSONObject?, onBack: () -> Unit, onSave: (String, Long, Long, Long, String) -> Boolean) {
    // Each field is seeded once from the edited project, or from default text for a new project;
    // stored numbers are turned back into text by mm.
    var name by remember { mutableStateOf(project?.getString("name") ?: "") }
    var kerf by remember { mutableStateOf(project?.getLong("kerf")?.let(::mm) ?: "3") }
    var trim by remember { mutableStateOf(project?.getLong("trim")?.let(::mm) ?: "0") }
    var useful by remember { mutableStateOf(project?.getLong("useful")?.let(::mm) ?: "200") }
    var note by remember { mutableStateOf(project?.getString("note") ?: "") }
    var errorText by remember { mutableStateOf("") }
    DeskForm(if (project == null) "Новый проект" else "Настройки проекта", onBack, {
        // Each bound passed to lengthInput goes with a range named in the error text below; a null
        // from any call shows that text and onSave is not called.
        val kerfMm = lengthInput(kerf, true, 1_000L)
        val trimMm = lengthInput(trim, true, 10_000L)
        val usefulMm = lengthInput(useful, true)
        if (name.isBlank() || kerfMm == null || trimMm == null || usefulMm == null) {
            errorText = "Укажите название; пропил 0–100 мм, торцовку 0–1000 мм, остаток 0–1 000 000 мм. Не более одного знака после запятой."
        } else if (!onSave(name, kerfMm, trimMm, usefulMm, note)) {
            errorText = "Проект не сохранён. Проверьте лимиты и сообщение на экране."
        }
    }) {
        DeskField("Название проекта", name, { name = it }); DeskField("Пропил, мм", kerf, { kerf = it }, true)
        DeskField("Торцовка с каждого конца, мм", trim, { trim = it }, true)
        DeskField("Деловой остаток от, мм", useful, { useful = it }, true)
        DeskField("Примечание / один материал и сечение", note, { note = it }, false, 2)
        if (errorText.isNotEmpty()) Text(errorText)
    }
}

// Form for a new or edited stock row or part row: name, length in mm and quantity.
@Composable
private fun RowForm(row: JSONObject?, stocks: Boolean, onBack: () -> Unit, onSave: (String, Long, Int) -> Boolean) {
    // The fields are seeded from the edited row, and a new row starts with empty text and a
    // quantity of 1.
    var name by remember { mutableStateOf(row?.getString("name") ?: "") }
    var length by remember { mutableStateOf(row?.getLong("length")?.let(::mm) ?: "") }
    var qty by remember { mutableStateOf(row?.getInt("qty")?.toString() ?: "1") }
    var errorText by remember { mutableStateOf("") }
    DeskForm(if (stocks) "Заготовка" else "Деталь", onBack, {
        val lengthMm = lengthInput(length)
        // The quantity must parse as a whole number from 1 to 500, so "0", "501" and "2.5" all
        // fail.
        val count = qty.trim().toIntOrNull()?.takeIf { it in 1..500 }
        if (name.isBlank() || lengthMm == null || count == null) {
            errorText = "Укажите название; длину больше 0 мм, не более одного знака после запятой; количество 1–500."
        } else if (!onSave(name, lengthMm, count)) {
            errorText = "Строка не сохранена. Проверьте лимиты и сообщение на экране."
        }
    }) {
        DeskField("Название", name, { name = it }); DeskField("Длина, мм", length, { length = it }, true)
        DeskField("Количество, шт.", qty, { qty = it }, true)
        if (errorText.isNotEmpty()) Text(errorText)
    }
}

/**
 * Each read helper below just returns the value its state holds.
 */
private fun readIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun readText(state: MutableState<String>): String {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readJson(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun readName(state: MutableState<String>): String {
    return state.value
}

private fun readProject(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun readPair(state: MutableState<Pair<String, JSONObject>>): Pair<String, JSONObject> {
    return state.value
}

private fun readDocument(state: MutableState<JSONObject>): JSONObject {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readNote(state: MutableState<String>): String {
    return state.value
}

private fun readWarning(state: MutableState<String>): String {
    return state.value
}

private fun readPlan(state: MutableState<LinearPlan>): LinearPlan {
    return state.value
}

private fun readCopy(state: MutableState<String>): String {
    return state.value
}

private fun saveProject(
    book: DeskBook,
    rows: List<JSONObject>,
    selectedId: MutableState<String?>,
    note: MutableState<String>,
    row: JSONObject
): Boolean {
    return runCatching {
        // The new projects array is put into a copy of the book, so the live document stays
        // unchanged until the save succeeds.
        val next = book.copy().put("projects", replaceLinearRow(rows, row))
        // An invalid book throws here, and the catch below turns the exception message into the
        // notice.
        validateLinearBook(next)
        // A failed save throws with book.error as its message.
        check(book.save(next)) { book.error }
        // The saved project becomes the selection, which for a new project means the screen
        // switches to it.
        selectedId.value = row.getString("id")
        note.value = ""
    }.onFailure { note.value = it.message ?: "Не удалось сохранить проект" }.isSuccess
}

private fun output(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onAction: (DeskOutput, Boolean) -> Unit,
    note: MutableState<String>,
    name: String,
    type: String,
    guard: Boolean = false,
    bytes: () -> ByteArray
) {
    // The export is wrapped in a lambda so that it can either run at once or be handed to
    // ProUi.guard.
    val work = { outputAction(scope, busy, bytes, onAction, name, type, note) }
    // Guarded outputs run only after the pro check lets them through
    if (guard) {
        // The context is cast to ComponentActivity, so a guarded output must be called with an
        // activity context.
        ProUi.guard(context as ComponentActivity, "Документ своего проекта", work)
        return
    }
    work()
}

private fun outputAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    bytes: () -> ByteArray,
    onAction: (DeskOutput, Boolean) -> Unit,
    name: String,
    type: String,
    note: MutableState<String>
) {
    // The busy flag is set before the coroutine starts, so a second tap in the same frame returns
    // here.
    if (readBusy(busy)) return
    busy.value = true
    scope.launch { exportAction(bytes, busy, onAction, name, type, note) }
}

private fun onImportPicked(
    book: DeskBook,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    candidate: MutableState<JSONObject?>,
    note: MutableState<String>,
    uri: Uri?
) {
    // A cancelled picker, a running job or a locked book all ignore the pick.
    if (uri == null || readBusy(busy) || book.locked) return
    busy.value = true
    scope.launch { importTask(context, uri, busy, candidate, note) }
}

// Reads the picked copy off the main thread and hands a valid one to the restore dialog. A bad
// file leaves the book as it is.
private suspend fun importTask(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    candidate: MutableState<JSONObject?>,
    note: MutableState<String>
) {
    val read = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from `!!` and a parse or validation failure all throw inside
            // runCatching, so each shows the same file message.
            val bytes = context.contentResolver.openInputStream(uri)!!.use(::readBounded)
            JSONObject(String(bytes, Charsets.UTF_8)).also { validateLinearBook(it) }
        }
    }
    // The busy flag is cleared on both outcomes before the result is handled.
    busy.value = false
    // A good file is only staged for the restore dialog, and nothing is written until the user
    // confirms it.
    read.onSuccess { candidate.value = it; note.value = "" }
        .onFailure { note.value = "Файл не открыт: это не копия Резки профиля или она повреждена. Записи не изменены." }
}

@Composable
private fun ColumnScope.deskLayout(
    book: DeskBook,
    rows: List<JSONObject>,
    selected: JSONObject?,
    selectedKey: String?,
    scope: CoroutineScope,
    onAction: (DeskOutput, Boolean) -> Unit,
    context: Context,
    importDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
    tabIndex: MutableIntState,
    note: MutableState<String>,
    calculationError: MutableState<String>,
    busy: MutableState<Boolean>,
    editing: MutableState<JSONObject?>,
    dialog: MutableState<Boolean>,
    selection: MutableState<String?>,
    pendingRow: MutableState<Pair<String, JSONObject>?>,
    editingRow: MutableState<JSONObject?>,
    rowKind: MutableState<String?>,
    calculatedPlan: MutableState<LinearPlan?>,
    calculatedKey: MutableState<String?>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The position in this list is the tab index that linearAppContent checks, and switching
        // tabs clears the notice.
        listOf("Проекты", "Размеры", "План", "Копия").forEachIndexed { value, label ->
            TextButton(
                onClick = { tabIndex.intValue = value; note.value = "" },
                Modifier.weight(1f)
            ) { Text(label, fontSize = 12.sp) }
        }
    }
    // Notices stack in a fixed order: book error, then note, then calculation error.
    if (book.error.isNotEmpty()) DeskNotice(book.error)
    // Only non-empty texts show, so a cleared note or error takes no space.
    if (readNote(note).isNotEmpty()) DeskNotice(readNote(note))
    if (readWarning(calculationError).isNotEmpty()) DeskNotice(readWarning(calculationError))
    if (readBusy(busy)) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The list takes the height left under the buttons and notices.
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        linearAppContent(
            rows, selected, tabIndex, book, editing, dialog, selection, note, pendingRow, editingRow,
            rowKind, calculatedPlan, selectedKey, calculatedKey, calculationError, scope, onAction,
            context, busy, importDocument
        )
    }
}

// Lazy list content of the main screen for the current phase:
// 0 - projects, 1 - stocks and parts of the selected project, 2 - cutting plan, 3 - launch panel.
private fun LazyListScope.linearAppContent(
    projects: List<JSONObject>,
    selectedProject: JSONObject?,
    phase: MutableIntState,
    deskBook: DeskBook,
    editing: MutableState<JSONObject?>,
    editorOpen: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    message: MutableState<String>,
    pendingDelete: MutableState<Pair<String, JSONObject>?>,
    editingRow: MutableState<JSONObject?>,
    editingKind: MutableState<String?>,
    plan: MutableState<LinearPlan?>,
    selectedKey: String?,
    calculatedKey: MutableState<String?>,
    planError: MutableState<String>,
    scope: CoroutineScope,
    action: (DeskOutput, Boolean) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // Tab 0 lists the projects; adding a project is allowed while the book is unlocked and holds
    // fewer than 50.
    if (phase.intValue == 0) {
        item {
            DeskNotice("Трубы, прутки и профиль. Один материал и сечение на проект; длины в мм, с точностью 0,1 мм. Расчёт не списывает склад.")
            DeskAction("Новый проект", !deskBook.locked && projects.size < 50) {
                // A null project opens the editor for a new project rather than an existing one.
                editing.value = null
                editorOpen.value = true
            }
            OutlinedButton(
                {
                    // The built-in demo goes through the same save path as a user project and is
                    // then selected.
                    if (saveProject(deskBook, projects, selectedId, message, builtinLinearDemo())) {
                        message.value = "Добавлен вымышленный пример DEMO."
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !deskBook.locked && projects.size < 50 && projects.none {
                    // Any project whose name starts with this prefix disables the button.
                    it.getString("name").startsWith("DEMO ·")
                },
            ) { Text("Добавить DEMO") }
        }
        // Items are keyed by project id, so each row keeps its identity when the list changes.
        items(projects, { it.getString("id") }) { row ->
            DeskRow(
                row.getString("name"),
                "${row.getString("note")} · ${row.getJSONArray("parts").length()} поз.",
                if (row.getString("id") == selectedId.value) "Проект сохранен" else null,
                ColorTeal,
                "ОТКРЫТЬ",
                {
                    // The opened project also becomes the selected one, so its row shows the saved
                    // badge.
                    selectedId.value = row.getString("id")
                    phase.intValue = 1
                },
                "ИЗМЕНИТЬ",
                {
                    editing.value = row
                    editorOpen.value = true
                },
                "УД.",
                { if (!deskBook.locked) pendingDelete.value = "project" to row },
            )
        }
        // The empty notice is shown only when there are no projects at all.
        if (projects.isEmpty()) item(content = ComposableSingletonsMainActivityKt.emptyProjectsNotice)
    }
    // Tab 1 shows the selected project's header, stocks and parts; with no project both lists are
    // empty.
    if (phase.intValue == 1) {
        item { ProjectHeaderItem(selectedProject, deskBook, editing, editorOpen, editingRow, editingKind) }
        val stocks = selectedProject?.stocks().orEmpty()
        // The "stock-" and "part-" prefixes keep keys unique when a stock and a part in the same
        // list share an id.
        items(stocks, { "stock-${it.getString("id")}" }) { row ->
            DeskRow(
                row.getString("name"),
                "${mm(row.getLong("length"))} мм × ${row.getInt("qty")}",
                null,
                ColorTeal,
                "ИЗМЕНИТЬ",
                {
                    editingRow.value = row
                    editingKind.value = "stocks"
                },
                "УД.",
                { if (!deskBook.locked) pendingDelete.value = "stocks" to row },
            )
        }
        // A null editingRow with kind "parts" opens the editor for a new part, limited to 60
        // parts per project.
        item { if (selectedProject != null) { HorizontalDivider(); DeskAction("Добавить деталь", !deskBook.locked && selectedProject.parts().size < 60) { editingRow.value = null; editingKind.value = "parts" } } }
        val parts = selectedProject?.parts().orEmpty()
        items(parts, { "part-${it.getString("id")}" }) { row ->
            DeskRow(
                row.getString("name"),
                "${row.getInt("qty")} × ${mm(row.getLong("length"))} мм",
                null,
                ColorTeal,
                "ИЗМЕНИТЬ",
                {
                    editingRow.value = row
                    editingKind.value = "parts"
                },
                "УД.",
                { if (!deskBook.locked) pendingDelete.value = "parts" to row },
            )
        }
        // Without a project there is no plan button, and tab 2 then shows the no-project title.
        item { if (selectedProject != null) DeskAction("Посмотреть план") { phase.intValue = 2 } }
    }
    if (phase.intValue == 2) {
        // A plan calculated for another project state is not shown
        val calculated = plan.value.takeIf { calculatedKey.value == selectedKey }
        item {
            Text(selectedProject?.getString("name") ?: "Нет выбранного проекта", fontSize = 20.sp)
            // The calculating text shows only while a project exists, no plan matches its key and
            // no error was set.
            if (selectedProject != null && calculated == null && planError.value.isEmpty()) Text("Считаем раскрой…")
            calculated?.let { result ->
                val required = result.bars.sumOf { it.cuts.size }
                DeskNotice("Хлыстов ${result.bars.size} · размещено деталей $required · не размещено ${result.unplaced.size}.")
                Text("Деловые остатки ${mm(result.usefulRemainder)} мм · потери ${mm(result.loss)} мм", fontSize = 14.sp)
                Text("Лучший из четырёх жадных вариантов. Математический минимум не гарантируется. Начало и конец детали указаны от левого края хлыста.", fontSize = 12.sp)
            }
        }
        // Bars are keyed by their position in the plan, and the item gets both the indexed entry
        // and the bar.
        items(calculated?.bars?.withIndex()?.toList().orEmpty(), { it.index }) { bar -> LinearBarItem(bar, bar.value) }
        if (calculated != null && calculated.unplaced.isNotEmpty()) {
            item {
                DeskNotice("Не размещено ${calculated.unplaced.size} деталей. Возможно, не хватает заготовок или полезной длины с учётом торцовки и пропила.")
                // Unplaced pieces are grouped by source row; for example, three pieces left over
                // from one row show as that row's name and length "× 3".
                calculated.unplaced.groupBy { it.rowId }.values.forEach { group -> Text("${group.first().name}: ${mm(group.first().length)} мм × ${group.size}") }
            }
        }
        // The unused-stock block and the exports appear only once a matching plan exists.
        if (calculated != null) item { UnusedStockItem(calculated, selectedProject, scope, action, context, busy, message) }
    }
    // Tab 3 holds the backup, restore and demo actions.
    if (phase.intValue == 3) item { SaveAndDemoItem(deskBook, scope, action, context, importLauncher, busy, message) }
}

@Composable private fun LazyItemScope.ProjectHeaderItem(project: JSONObject?, book: DeskBook, editProject: MutableState<JSONObject?>, projectSheet: MutableState<Boolean>, editRow: MutableState<JSONObject?>, dialogKind: MutableState<String?>) {
    Text(project?.getString("name") ?: "Сначала создайте проект", fontSize = 20.sp)
    if (project != null) {
        Text("Пропил ${mm(project.getLong("kerf"))} мм; торцовка с каждого конца ${mm(project.getLong("trim"))} мм.")
        // Setting the project and opening the sheet shows ProjectForm with this project's
        // settings.
        TextButton(onClick = { editProject.value = project; projectSheet.value = true }, enabled = !book.locked, content = { Text("Изменить проект") })
        // A new stock row is opened with no row selected; the free tier allows up to 30 stock rows.
        DeskAction("Добавить заготовку", !book.locked && project.stocks().size < 30, { editRow.value = null; dialogKind.value = "stocks" })
    }
}

@Composable private fun LazyItemScope.UnusedStockItem(plan: LinearPlan, project: JSONObject?, scope: CoroutineScope, exporter: (DeskOutput, Boolean) -> Unit, context: Context, busy: MutableState<Boolean>, note: MutableState<String>) {
    // The count is taken over unused stock entries, and the lines below group them by source row
    // in the same way as the unplaced pieces.
    Text("Не использовано заготовок: ${plan.unused.size}.")
    plan.unused.groupBy { it.rowId }.values.forEach { group ->
        Text("${group.first().name}: ${mm(group.first().length)} мм × ${group.size}", fontSize = 13.sp)
    }
    if (project != null) {
        // Both exports pass guard = true, so the work goes through ProUi.guard, and they are
        // disabled while another job is busy.
        DeskAction("Карта проекта PDF · PRO", !busy.value, {
            // The project value is taken at tap time and handed to the byte builder along with the
            // shown plan.
            val current = project.fresh()
            output(context, scope, busy, exporter, note, "linear-cut-map.pdf", "application/pdf", true) { deskPdf("Карта линейного раскроя", linearPdfLines(current, plan)) }
        })
        DeskAction("Список резов CSV · PRO", !busy.value, {
            val current = project.fresh()
            output(context, scope, busy, exporter, note, "linear-cut-list.csv", "text/csv", true) { linearCutCsv(current, plan) }
        })
    }
}

@Composable private fun LazyItemScope.SaveAndDemoItem(book: DeskBook, scope: CoroutineScope, exporter: (DeskOutput, Boolean) -> Unit, context: Context, importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, busy: MutableState<Boolean>, note: MutableState<String>) {
    DeskNotice("Бесплатно: проекты, расчёт, координаты и JSON-копия. До 50 проектов, 30 строк заготовок и 60 строк деталей; не более 500 хлыстов и 500 деталей на проект. Копия до 2 МБ.")
    // copyBackup builds the backup bytes at once, and a failure there only sets the notice.
    DeskAction("Сохранить JSON-копию", !busy.value, { copyBackup(book, context, scope, busy, exporter, note) })
    // The picker offers JSON and plain text files, and it is disabled while the book is locked or
    // a job is running.
    OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) }, enabled = !book.locked && !busy.value, modifier = Modifier.fillMaxWidth(), content = { Text("Открыть JSON-копию") })
    // The demo PDF leaves guard at false, so it runs without ProUi.guard; its plan comes from the
    // built-in demo inside the byte builder and never from the user's project.
    DeskAction("Пример карты PDF · DEMO", !busy.value, { output(context, scope, busy, exporter, note, "linear-cut-DEMO.pdf", "application/pdf") { val demo = builtinLinearDemo(); deskPdf("DEMO · пример карты раскроя", linearPdfLines(demo, calculateLinearPlan(demo))) } })
    Text("Пример PDF всегда использует вымышленные размеры. Документы вашего проекта — функция PRO. Покупка открывается в панели PRO.", fontSize = 13.sp)
    DeskNotice("Полный пропил считается после каждой детали, кроме точного выхода в правый торец. Торцовка вычитается с двух сторон. Углы, фаски и особенности станка не моделируются. Деловые остатки показываются, но не добавляются в склад автоматически.")
    Text("Записи остаются на устройстве. JSON-копия проекта и копия покупки PRO — разные файлы.", fontSize = 13.sp)
}

// Helpers that copy a backup, save or delete a row of a project, and the card that shows one length row
// with its buttons.

// Writes the backup out as a JSON file; if the backup cannot be built, only a status message is shown.
private fun copyBackup(
    book: DeskBook,
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    exporter: (DeskOutput, Boolean) -> Unit,
    note: MutableState<String>
) = runCatching { book.backup() }.fold({ bytes ->
    output(context, scope, busy, exporter, note, "linear-cut-copy.json", "application/json") { bytes }
}, { note.value = "Копия недоступна; исходные данные сохранены." })

// Updates the edited row (or a new one) in the project's stocks or parts and saves the project.
private fun saveRow(
    kind: String,
    project: JSONObject,
    editingRow: MutableState<JSONObject?>,
    book: DeskBook,
    currentProjects: List<JSONObject>,
    selectedId: MutableState<String?>,
    note: MutableState<String>,
    rowKind: MutableState<String?>,
    name: String,
    length: Long,
    qty: Int,
) = (editingRow.value?.fresh() ?: newLinearRow(name, length, qty))
    .put("name", name.trim())
    .put("length", length)
    .put("qty", qty)
    .let { row ->
        val rows = if (kind == "stocks") { project.stocks() } else { project.parts() }
        // kind is both the form type and the JSON key, so "stocks" or "parts" is replaced in the
        // project before saveProject puts the project into the book.
        project.fresh().put(kind, replaceLinearRow(rows, row))
    }
    .let { saveProject(book, currentProjects, selectedId, note, it) }
    .also { if (it) { rowKind.value = null } }

// Removes a whole project, or a single stock/part row of the selected project.
private fun deleteRow(
    kind: String,
    book: DeskBook,
    currentProjects: List<JSONObject>,
    selectedProject: JSONObject?,
    row: JSONObject,
    selectedId: MutableState<String?>,
    pendingRow: MutableState<Pair<String, JSONObject>?>,
    note: MutableState<String>,
) {
    // Deleting a project filters it out by id and saves the book directly; the selection is
    // cleared so the first remaining project shows, and the dialog closes only after a successful
    // save.
    if (kind == "project") {
        book.copy()
            .put("projects", JSONArray(currentProjects.filterNot { it.getString("id") == row.getString("id") }))
            .let { next ->
                if (book.save(next)) {
                    selectedId.value = null
                    pendingRow.value = null
                }
            }
    } else {
        // Deleting a stock or part row needs a selected project; without one nothing happens and
        // the dialog stays open.
        selectedProject?.let { project ->
            val items = if (kind == "stocks") { project.stocks() } else { project.parts() }
            // The filtered list replaces the same key, and saveProject validates and saves it; the
            // dialog closes only when that returns true.
            project.fresh()
                .put(kind, JSONArray(items.filterNot { it.getString("id") == row.getString("id") }))
                .let { saveProject(book, currentProjects, selectedId, note, it) }
                .also { if (it) { pendingRow.value = null } }
        }
    }
}

/**
 * The card shows a row's name, label, length and quantity; canEdit enables or disables both
 * buttons together.
 */
@Composable
internal fun LengthCard(
    row: JSONObject,
    label: String,
    canEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp)) {
        Text(row.getString("name"), fontSize = 18.sp)
        Text("$label · ${mm(row.getLong("length"))} мм × ${row.getInt("qty")}")
        Row {
            TextButton(onEdit, enabled = canEdit) { Text("Изменить") }
            TextButton(onDelete, enabled = canEdit) { Text("Удалить") }
        }
    }
}
