/*
 * Robolectric UI tests that start MainActivity with its stored book and drive it through the
 * Compose test rule by label text, the way a person taps and types. Small helpers find nodes, fill
 * fields and wait up to ten seconds for text, because saves and recompositions land after the tap.
 * Export tests answer the system file picker through Robolectric's activity shadow with a file in
 * a temporary folder, then read that file back. The billing flag is shared process state, so paid
 * tests set it and @After always clears it.
 */
package store.tastyplay.linearcut

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import store.tastyplay.linearcut.billing.StoreBilling

// The jobs, run through MainActivity as a person runs them, on a screen tall enough for each tab.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MainActivityTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())
    /**
     * Export tests write into files in this folder, which JUnit deletes after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * StoreBilling is an object, so a paid flag would otherwise leak into the next test.
     */
    @After fun unpaid() = StoreBilling.setPaidForTest(false)

    /**
     * A substring match over all nodes, so it is true for one match or for many and never fails on
     * duplicates.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Expects exactly one node containing the text and fails on several, which is why the edit and
     * delete steps use onAllNodesWithText and take the first.
     */
    private fun inList(text: String) = compose.onNodeWithText(text, substring = true)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Finds the field by its label and replaces all of its text instead of appending to it.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    private fun newProject(name: String, note: String) {
        inList("Новый проект").performClick()
        type("Название проекта", name)
        type("Примечание / один материал и сечение", note)
        tap("Сохранить")
    }

    private fun addRow(button: String, name: String, length: String, qty: String) {
        inList(button).performClick()
        type("Название", name)
        type("Длина, мм", length)
        type("Количество, шт.", qty)
        tap("Сохранить")
    }

    private fun openDemoPlan() {
        inList("Добавить DEMO").performClick()
        tap("План")
        waitFor("Хлыстов 2")
    }

    // Answers the next picker with a file and returns the picker's intent.
    private fun pick(file: File): Intent {
        val shadow = shadowOf(compose.activity)
        // The picker starts only after the tap is processed, so this polls until a
        // start-for-result is recorded.
        compose.waitUntil(10_000) { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        // RESULT_OK with the file's URI reaches the exporter's callback, which writes the output
        // into the file.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return started.intent
    }

    private fun export(button: String, file: File): Intent {
        inList(button).performClick()
        val intent = pick(file)
        // The write happens in that callback, so the file may still be empty right after pick
        // returns.
        compose.waitUntil(10_000) { file.length() > 0 }
        return intent
    }

    private fun pdfPages(file: File) = Regex("/Type /Page\\b").findAll(file.readText(Charsets.ISO_8859_1)).count()

    @Test
    fun projectsAreCreatedEditedDeletedOpenedAndKept() {
        // A bad kerf and an empty name keep the dialog open with an error, and Cancel then
        // discards it.
        inList("Новый проект").performClick()
        type("Пропил, мм", "abc")
        tap("Сохранить")
        waitFor("Укажите название")
        tap("Отмена")
        newProject("Рама", "Сталь 40×20")
        waitFor("Сталь 40×20 · 0 поз.")
        assertTrue(shown("Проект сохранен"))

        tap("ИЗМЕНИТЬ")
        type("Название проекта", "Рама 2")
        tap("Сохранить")
        waitFor("Рама 2")
        // Once a demo project exists, the DEMO button is disabled.
        inList("Добавить DEMO").performClick()
        waitFor("Добавлен вымышленный пример DEMO.")
        inList("Добавить DEMO").assertIsNotEnabled()

        // The first Cancel on the delete prompt keeps the project; the second prompt deletes it.
        compose.onAllNodesWithText("УД.")[0].performClick()
        tap("Отмена")
        assertTrue(shown("Рама 2"))
        compose.onAllNodesWithText("УД.")[0].performClick()
        waitFor("Удалить запись?")
        tap("Удалить")
        compose.waitUntil(10_000) { !shown("Рама 2") }

        // After the activity is recreated, the demo is still listed, so the book was read back
        // from storage.
        compose.activityRule.scenario.recreate()
        waitFor("DEMO · рама и перемычки")
        tap("ОТКРЫТЬ")
        waitFor("Добавить заготовку")

        // A broken book file must survive untouched while the app reports it and disables new
        // projects.
        val file = File(compose.activity.filesDir, "desk-book-v1.json").apply { writeText("{broken") }
        compose.activityRule.scenario.recreate()
        waitFor("Книга не прочитана")
        tap("Проекты")
        inList("Новый проект").assertIsNotEnabled()
        assertEquals("{broken", file.readText())
    }

    @Test
    fun stockAndPartRowsAreAddedEditedAndDeleted() {
        newProject("Стеллаж", "Уголок")
        inList("ОТКРЫТЬ").performClick()
        // "12,34" has two decimals and is refused with an error. After a valid length, a quantity
        // of 0 still keeps the dialog open and adds no row.
        addRow("Добавить заготовку", "Труба", "12,34", "2")
        waitFor("Укажите название; длину")
        type("Длина, мм", "1234,5")
        type("Количество, шт.", "0")
        tap("Сохранить")
        assertTrue(shown("Количество, шт.") && !shown("1234,5 мм ×"))
        type("Количество, шт.", "2")
        tap("Сохранить")
        waitFor("1234,5 мм × 2")
        addRow("Добавить деталь", "Стойка", "500", "3")
        waitFor("3 × 500 мм")

        // Editing the first row's quantity replaces it: 4 shows and 2 is gone, so no second row
        // was added.
        compose.onAllNodesWithText("ИЗМЕНИТЬ")[0].performClick()
        type("Количество, шт.", "4")
        tap("Сохранить")
        waitFor("1234,5 мм × 4")
        assertTrue(!shown("1234,5 мм × 2"))

        // Deleting the only stock row leaves three parts with nothing to cut from, so the plan
        // reports all three unplaced.
        compose.onAllNodesWithText("УД.")[0].performClick()
        tap("Удалить")
        compose.waitUntil(10_000) { !shown("1234,5 мм") }
        assertTrue(shown("3 × 500 мм"))
        inList("Посмотреть план").performClick()
        waitFor("Не размещено 3 деталей")
    }

    @Test
    fun demoPlanIsShownAndRecomputedWhenRowsChange() {
        openDemoPlan()
        waitFor("Хлыстов 2 · размещено деталей 7 · не размещено 0.")
        waitFor("Деловые остатки 548 мм · потери 82 мм")
        assertTrue(shown("Хлыст 1: DEMO хлыст"))
        inList("Не использовано заготовок: 1.")
        assertTrue(shown("DEMO остаток: 2500 мм × 1"))

        tap("Размеры")
        // The 7000 mm part comes out as the single unplaced one once the plan tab is shown again.
        addRow("Добавить деталь", "Длинная", "7000", "1")
        tap("План")
        waitFor("Не размещено 1 деталей")
        assertTrue(shown("Длинная: 7000 мм × 1"))
    }

    @Test
    fun proExportIsRefusedWhileUnpaid() {
        openDemoPlan()
        // While unpaid, the PRO export shows a toast and the purchase dialog instead of the
        // picker.
        inList("Карта проекта PDF · PRO").performClick()
        assertEquals("Документ своего проекта — функция PRO", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Waits for idle first, so a picker launched late would still be caught by the null check.
        compose.waitForIdle()
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
    }

    @Test
    fun paidPdfExportWritesThePlanMap() {
        // owned() is asked at export time, so setting the flag after the activity has started is
        // enough.
        StoreBilling.setPaidForTest(true)
        openDemoPlan()
        val file = tmp.newFile("map.pdf")
        val intent = export("Карта проекта PDF · PRO", file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        assertEquals("linear-cut-map.pdf", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(1, pdfPages(file))
        assertTrue(file.length() > 10_000)
    }

    @Test
    fun paidCsvExportWritesTheCutList() {
        StoreBilling.setPaidForTest(true)
        openDemoPlan()
        val file = tmp.newFile("cuts.csv")
        assertEquals("linear-cut-list.csv", export("Список резов CSV · PRO", file).getStringExtra(Intent.EXTRA_TITLE))
        // Every CSV row ends in CRLF, so lines() gives a trailing empty entry, and 9 means a
        // header plus 8 rows. Waiting on the count sees the whole file rather than its first
        // bytes.
        compose.waitUntil(10_000) { file.readText().lines().size == 9 }
        val lines = file.readText().trimEnd().lines()
        assertTrue(lines[0].startsWith("Проект;Хлыст;Заготовка"))
        assertEquals(7, lines.count { it.endsWith(";РАЗМЕЩЕНО") })
    }

    @Test
    fun demoPdfIsFreeAndJsonCopyIsSaved() {
        // No paid flag is set, because the DEMO map and the JSON copy export are free.
        inList("Добавить DEMO").performClick()
        tap("Копия")
        val pdf = tmp.newFile("demo.pdf")
        assertEquals("linear-cut-DEMO.pdf", export("Пример карты PDF · DEMO", pdf).getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(1, pdfPages(pdf))

        val copy = tmp.newFile("copy.json")
        assertEquals("linear-cut-copy.json", export("Сохранить JSON-копию", copy).getStringExtra(Intent.EXTRA_TITLE))
        // Parsing succeeds only once the whole copy is written.
        compose.waitUntil(10_000) { runCatching { JSONObject(copy.readText()) }.isSuccess }
        assertEquals("DEMO · рама и перемычки", JSONObject(copy.readText()).projects().single().getString("name"))
    }

    @Test
    fun openedCopyReplacesTheBookOnlyWhenValid() {
        newProject("Старый", "")
        tap("Копия")
        inList("Открыть JSON-копию").performClick()
        // A JSON object with a foreign app field is rejected and the book is left alone.
        pick(tmp.newFile("bad.json").apply { writeText("{\"app\":\"other\"}") })
        waitFor("Файл не открыт")

        val copy = linearSeed().put("projects", org.json.JSONArray(listOf(builtinLinearDemo(), newLinearProject("Новый", 30, 0, 0, ""))))
        inList("Открыть JSON-копию").performClick()
        pick(tmp.newFile("good.json").apply { writeText(copy.toString()) })
        // A valid copy is only shown for review with its project count; nothing is replaced until
        // the replace button is tapped.
        waitFor("Проверьте копию перед восстановлением")
        assertTrue(shown("В копии проектов: 2."))
        tap("Заменить все записи")
        tap("Проекты")
        waitFor("Новый")
        // Replacing drops the old project rather than merging it with the copy.
        assertTrue(!shown("Старый"))
    }
}
