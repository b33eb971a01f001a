package store.tastyplay.linearcut

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable private fun LazyItemScope.ProjectHeaderItem(project: JSONObject?, book: DeskBook, editProject: MutableState<JSONObject?>, projectSheet: MutableState<Boolean>, editRow: MutableState<JSONObject?>, dialogKind: MutableState<String>) {
    // org.json getString and getLong throw if the key is missing, so a project needs "name",
    // "kerf" and "trim".
    Text(project?.getString("name") ?: "Сначала создайте проект", fontSize = 20.sp)
    if (project != null) {
        Text("Пропил ${mm(project.getLong("kerf"))} мм; торцовка с каждого конца ${mm(project.getLong("trim"))} мм.")
        TextButton(onClick = { editProject.value = project; projectSheet.value = true }, enabled = !book.locked, content = { Text("Изменить проект") })
        // A new stock row is opened with no row selected; the free tier allows up to 30 stock rows.
        DeskAction("Добавить заготовку", !book.locked && stocks(project).size < 30, { editRow.value = null; dialogKind.value = "stocks" })
    }
}

@Composable private fun LazyItemScope.UnusedStockItem(plan: LinearPlan, project: JSONObject?, scope: CoroutineScope, notify: suspend (String) -> Unit, context: Context, busy: MutableState<Boolean>, saving: MutableState<Boolean>) {
    Text("Не использовано заготовок: ${plan.unused.size}.")
    // Pieces are grouped by row id, and each line shows the name and length of the group's first
    // piece, so every piece from one stock row must share both. For example, three unused pieces
    // from one row print as "name: length мм × 3".
    plan.unused.groupBy { it.rowId }.values.forEach { group ->
        Text("${group.first().name}: ${mm(group.first().length)} мм × ${group.size}", fontSize = 13.sp)
    }
    if (project != null) {
        DeskAction("Карта проекта PDF · PRO", !busy.value, {
            // fresh runs inside the click handler, so it is called once per export rather than on
            // every recomposition.
            val current = fresh(project)
            // PRO exports pass true as the last argument, while the demo export leaves it out.
            saveOutput(context, scope, busy, notify, saving, "linear-cut-map.pdf", "application/pdf", true) { deskPdf("Карта линейного раскроя", linearPdfLines(current, plan)) }
        })
        DeskAction("Список резов CSV · PRO", !busy.value, {
            val current = fresh(project)
            saveOutput(context, scope, busy, notify, saving, "linear-cut-list.csv", "text/csv", true) { linearCutCsv(current, plan) }
        })
    }
}

@Composable private fun LazyItemScope.SaveAndDemoItem(book: DeskBook, scope: CoroutineScope, notify: suspend (String) -> Unit, context: Context, importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, busy: MutableState<Boolean>, saving: MutableState<Boolean>) {
    DeskNotice("Бесплатно: проекты, расчёт, координаты и JSON-копия. До 50 проектов, 30 строк заготовок и 60 строк деталей; не более 500 хлыстов и 500 деталей на проект. Копия до 2 МБ.")
    DeskAction("Сохранить JSON-копию", !busy.value, { saveJsonCopy(this, book, context, scope, busy, notify, saving) })
    // Import is blocked while the book is locked or another save is running.
    OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) }, enabled = !book.locked && !busy.value, modifier = Modifier.fillMaxWidth(), content = { Text("Открыть JSON-копию") })
    // The demo plan is calculated from the built-in demo project, so it works even when no project
    // exists.
    DeskAction("Пример карты PDF · DEMO", !busy.value, { saveOutput(context, scope, busy, notify, saving, "linear-cut-DEMO.pdf", "application/pdf") { val demo = builtinLinearDemo(); deskPdf("DEMO · пример карты раскроя", linearPdfLines(demo, calculateLinearPlan(demo))) } })
    Text("Пример PDF всегда использует вымышленные размеры. Документы вашего проекта — функция PRO. Покупка открывается в панели PRO.", fontSize = 13.sp)
    DeskNotice("Полный пропил считается после каждой детали, кроме точного выхода в правый торец. Торцовка вычитается с двух сторон. Углы, фаски и особенности станка не моделируются. Деловые остатки показываются, но не добавляются в склад автоматически.")
    Text("Записи остаются на устройстве. JSON-копия проекта и копия покупки PRO — разные файлы.", fontSize = 13.sp)
}
