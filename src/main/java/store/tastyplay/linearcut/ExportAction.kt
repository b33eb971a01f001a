/*
 * Builds the file bytes on a background dispatcher, clears busy, then passes the file to export or
 * sets a failure message.
 */
package store.tastyplay.linearcut

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportAction(
    produce: () -> ByteArray,
    busy: MutableState<Boolean>,
    export: (DeskOutput, Boolean) -> Unit,
    name: String,
    mime: String,
    message: MutableState<String>
) {
    val bytes = withContext(Dispatchers.Default) { runCatching { produce() } }
    // Cleared before either outcome, so a failure also ends the busy state.
    busy.value = false
    bytes.onSuccess { export(DeskOutput(name, mime, it), false) }
    bytes.onFailure { message.value = "Не удалось сформировать файл. Данные проекта сохранены." }
}
