package store.tastyplay.linearcut

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Main screen: keeps the screen state, recalculates the plan of the selected project in the
// background and shows the project, row, removal and restore dialogs over the desk layout.
@Composable private fun LinearApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val book = rememberDeskBook(::emptyLinearDocument, ::normalizeLinearDocument)
    val exporter = rememberDeskExporter()
    val tab = remember { mutableIntStateOf(0) }; var selectedId by remember { mutableStateOf<String?>(null) }
    var dialog by remember { mutableStateOf(false) }; var editing by remember { mutableStateOf<JSONObject?>(null) }
    var rowKind by remember { mutableStateOf<String?>(null) }; var rowProject by remember { mutableStateOf<JSONObject?>(null) }
    var pendingRow by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }; var restoreCandidate by remember { mutableStateOf<JSONObject?>(null) }
    var exportPending by remember { mutableStateOf(false) }; var notice by remember { mutableStateOf("") }; var calculationError by remember { mutableStateOf("") }
    var calculatedPlan by remember { mutableStateOf<LinearPlan?>(null) }; var calculatedKey by remember { mutableStateOf<String?>(null) }
    val projects = projects(book.document)
    // Falls back to the first project when nothing is selected or the selected id no longer
    // exists. It is null when the list is empty.
    val selected = projects.firstOrNull { it.getString("id") == selectedId } ?: projects.firstOrNull()
    // The serialized project is the effect key, so any edit to the selected project restarts the
    // calculation, not only a change of selection. The string also gives the background work its
    // own copy of the input.
    val selectedKey = selected?.toString()
    LaunchedEffect(selectedKey) {
        // Clear the previous result first so a plan from older data is never shown while the new
        // one is computed. With no projects there is nothing to calculate.
        calculatedPlan = null; calculatedKey = null; calculationError = ""; if (selectedKey == null) return@LaunchedEffect
        // The work runs off the main thread, and runCatching turns a calculation exception into
        // the message below. If the key changes meanwhile, the effect is cancelled and this result
        // is never assigned.
        val calculated = withContext(Dispatchers.Default) { runCatching { calculateLinearPlan(JSONObject(selectedKey)) } }
        // calculatedKey records which project text the plan was computed from.
        calculated.onSuccess { calculatedPlan = it; calculatedKey = selectedKey }
            .onFailure { calculationError = "План не рассчитан. Проверьте размеры и количества; записи сохранены." }
    }
    val openCopy = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        importProjectFile(book, scope, { exportPending = it }, context, { restoreCandidate = it }, { notice = it }, uri)
    }
    DeskLayout("Резка профиля", "Хлысты разных длин · пропил · координаты деталей") {
        layoutContent(book, projects, selected, selectedKey, scope, exporter, context, openCopy, tab, { notice = it }, { calculationError = it }, { exportPending = it }, { editing = it }, { dialog = it }, { selectedId = it }, { pendingRow = it }, { rowProject = it }, { rowKind = it }, { calculatedPlan = it }, { calculatedKey = it })
    }
    if (dialog) ProjectForm(editing, { dialog = false }) { name, kerf, trim, useful, note ->
        val project = ((editing?.let(::fresh) ?: newLinearProject(name, kerf, trim, useful, note)).put("name", name.trim()).put("kerf", kerf).put("trim", trim).put("useful", useful).put("note", note.trim()))
        // The form closes only after a successful save. The returned flag tells the form whether
        // the input was accepted.
        if (saveProject(book, projects, { selectedId = it }, { notice = it }, project)) { dialog = false; true } else false
    }
    rowKind?.let { kind -> selected?.let { project -> RowForm(rowProject, kind == "stocks", { rowKind = null }) { length, count, question -> rowEdit(kind, project, { rowProject = it }, book, projects, { selectedId = it }, { notice = it }, { rowKind = it }, length, count, question) } } }
    pendingRow?.let { (kind, project) -> AlertDialog(onDismissRequest = { pendingRow = null }, confirmButton = { TextButton(onClick = {
        rowConfirm(kind, book, projects, selected, project, { selectedId = it }, { pendingRow = it }, { notice = it })
    }) { Text("Удалить") } }, dismissButton = { TextButton(onClick = { pendingRow = null }) { Text("Отмена") } }, title = { Text("Удалить запись?") }, text = { Text(project.getString("name") + if (kind == "project") " — вместе с заготовками и деталями. Отмена сохранит всё." else ". План будет рассчитан заново.") }) }
    // A failed save keeps the dialog open. After a successful restore the selection resets to the
    // first restored project.
    restoreCandidate?.let { candidate -> AlertDialog(onDismissRequest = { restoreCandidate = null }, confirmButton = { TextButton(onClick = { if (book.save(candidate)) { selectedId = null; restoreCandidate = null; notice = "Копия восстановлена." } }) { Text("Заменить все записи") } }, dismissButton = { TextButton(onClick = { restoreCandidate = null }) { Text("Отмена") } }, title = { Text("Проверьте копию перед восстановлением") }, text = { Text("В копии проектов: ${projects(candidate).size}. Текущие будут заменены целиком. Сначала сохраните свою JSON-копию.") } ) }
}
