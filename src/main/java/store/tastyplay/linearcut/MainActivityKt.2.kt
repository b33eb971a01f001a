package store.tastyplay.linearcut

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

// Form for creating a new project or editing an existing project's cutting settings.
@Composable
private fun ProjectForm(project: JSONObject?, onBack: () -> Unit, onSave: (String, Long, Long, Long, String) -> Boolean) {
    // State is remembered without a key, so these values come from the project only on first
    // composition; a different project passed later will not refresh the fields.
    var name by remember { mutableStateOf(project?.getString("name") ?: "") }
    var kerf by remember { mutableStateOf(project?.getLong("kerf")?.let(::mm) ?: "3") }
    var trim by remember { mutableStateOf(project?.getLong("trim")?.let(::mm) ?: "0") }
    var useful by remember { mutableStateOf(project?.getLong("useful")?.let(::mm) ?: "200") }
    var note by remember { mutableStateOf(project?.getString("note") ?: "") }
    var errorText by remember { mutableStateOf("") }
    DeskForm(if (project == null) "Новый проект" else "Настройки проекта", onBack, {
        val kerfMm = lengthInput(kerf, true, 1_000L)
        val trimMm = lengthInput(trim, true, 10_000L)
        val usefulMm = lengthInput(useful, true)
        // Every field is checked before onSave is called; a null from lengthInput means that text
        // was rejected.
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
