package store.tastyplay.linearcut

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    selectedId: MutableState<String>,
    note: MutableState<String>,
    row: JSONObject
): Boolean {
    // Validates and saves a copy of the book, so a row that fails validation or a failed save
    // leaves the stored book unchanged. Returns true only when every step succeeded.
    return runCatching {
        val outer = book.copy().put("projects", replaceLinearRow(rows, row))
        validateLinearBook(outer)
        // A failed save throws here with the book's error text as the message, which the failure
        // handler copies into the note.
        check(book.save(outer)) { book.error }
        // Selection moves and the note clears only after the save went through.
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
    val work = { outputAction(scope, busy, bytes, onAction, name, type, note) }
    // Guarded outputs run only after the pro check lets them through
    if (guard) {
        // The cast throws unless the context is a ComponentActivity. The work runs only if
        // ProUi.guard calls it.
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
    // Busy is set synchronously, before the coroutine starts, so a second tap in the meantime
    // returns here instead of starting a second output.
    if (readBusy(busy)) return
    busy.value = true
    scope.launch { outputTask(onAction, busy, bytes, name, type, note) }
}

private fun onImportPicked(
    book: DeskBook,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    selectedId: MutableState<String>,
    note: MutableState<String>,
    uri: Uri?
) {
    // The document picker yields a null Uri when cancelled. Picks are also dropped while another
    // task runs or the book is locked.
    if (uri == null || readBusy(busy) || book.locked) return
    busy.value = true
    scope.launch { importTask(context, uri, busy, selectedId, note) }
}

@Composable
private fun ColumnScope.deskLayout(
    book: DeskBook,
    rows: List<JSONObject>,
    row: JSONObject,
    selectedId: String,
    scope: CoroutineScope,
    onAction: (DeskOutput, Boolean) -> Unit,
    context: Context,
    importDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
    tabIndex: MutableIntState,
    note: MutableState<String>,
    importWarning: MutableState<String>,
    busy: MutableState<Boolean>,
    assetId: MutableState<Any?>,
    frameCount: MutableState<Any?>,
    setWidth: MutableState<Any?>,
    setHeight: MutableState<Any?>,
    setFps: MutableState<Any?>,
    frameIndex: MutableState<Any?>,
    displayedFrame: MutableState<Any?>,
    activePlan: MutableState<LinearPlan?>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The tab index is the label's position, 0 to 3, so reordering this list changes which
        // index each tab sets. Switching tabs clears the current note.
        listOf("Проекты", "Размеры", "План", "Копия").forEachIndexed { value, label ->
            TextButton(
                onClick = { tabIndex.intValue = value; note.value = "" },
                Modifier.weight(1f)
            ) { Text(label, fontSize = 12.sp) }
        }
    }
    // Notices stack in a fixed order: book error, then note, then import warning.
    if (book.error.isNotEmpty()) DeskNotice(book.error)
    if (readNote(note).isNotEmpty()) DeskNotice(readNote(note))
    if (readWarning(importWarning).isNotEmpty()) DeskNotice(readWarning(importWarning))
    if (readBusy(busy)) LinearProgressIndicator(Modifier.fillMaxWidth())
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        lazyPlanList(
            rows, row, tabIndex, book, assetId, frameCount, setWidth, note, setHeight, setFps,
            frameIndex, displayedFrame, selectedId, activePlan, importWarning, scope, onAction,
            context, busy, importDocument, this
        )
    }
}
