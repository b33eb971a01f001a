/*
 * Validates, edits and plans one-dimensional cutting projects held in org.json objects, with every
 * length stored as a whole number of tenths of a millimetre. A book holds projects, and each
 * project holds stock rows and part rows. calculateLinearPlan checks the project, then runs a
 * best-fit placement four times with different sort orders and keeps the best result. That plan is
 * then rendered as text lines for a PDF or as CSV rows. lengthInput parses typed lengths and mm
 * formats them back with a comma decimal separator.
 */
package store.tastyplay.linearcut

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stored as the "app" marker by linearSeed and required by validateLinearBook, so only books
 * carrying it are accepted.
 */
const val LINEAR_APP = "store.tastyplay.linearcut"

fun linearSeed(): JSONObject = JSONObject().put("app", LINEAR_APP).put("schema", 1).put("projects", JSONArray())
/**
 * getJSONObject throws if any element is not an object, so these helpers also act as shape checks
 * during validation.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONObject.projects(): List<JSONObject> = getJSONArray("projects").objects()
fun JSONObject.stocks(): List<JSONObject> = getJSONArray("stocks").objects()
fun JSONObject.parts(): List<JSONObject> = getJSONArray("parts").objects()

/**
 * Copies the object by serialising and reparsing it, so edits to the copy never reach the
 * original.
 */
fun JSONObject.fresh(): JSONObject = JSONObject(toString())

// Lengths are stored in tenths of a millimetre.
fun mm(value: Long): String = BigDecimal.valueOf(value, 1).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Accepts up to seven integer digits and one optional decimal digit, with a comma or a dot.
 * "198,5" yields 1985 tenths. The result is null for bad text, for values above max, and for zero
 * unless zero is true.
 */
fun lengthInput(text: String, zero: Boolean = false, max: Long = 10_000_000L): Long? {
    val clean = text.trim().replace(',', '.')
    if (!clean.matches(Regex("\\d{1,7}(\\.\\d)?"))) return null
    // The regex allows at most one fractional digit, so after moving the point one place the value
    // is integral and longValueExact does not throw.
    val tenths = clean.toBigDecimalOrNull()?.movePointRight(1)?.longValueExact() ?: return null
    return tenths.takeIf { it <= max && (it > 0 || zero && it == 0L) }
}

private fun JSONObject.integer(key: String, min: Long, max: Long): Long {
    // A non-numeric value fails here. A fractional number such as 5.0 fails on the next line
    // because its text does not parse as a Long.
    val number = get(key) as? Number ?: throw IllegalArgumentException("Неверное целое поле $key")
    val value = number.toString().toLongOrNull() ?: throw IllegalArgumentException("Неверное целое поле $key")
    require(value in min..max) { "Значение $key вне диапазона" }
    return value
}

fun validateLinearBook(book: JSONObject) {
    require(book.getString("app") == LINEAR_APP && book.integer("schema", 1, 1) == 1L) { "Это не копия Резки профиля" }
    // Declared outside the project loop, so each id must be unique across the whole book:
    // projects, stocks and parts together.
    val identifiers = HashSet<String>()
    val projects = book.projects()
    require(projects.size <= 50) { "Не более 50 проектов" }
    projects.forEach { project ->
        fun identifier(obj: JSONObject) {
            require(obj.getString("id").length in 1..80 && identifiers.add(obj.getString("id"))) { "Повтор идентификатора" }
        }
        identifier(project)
        validateText(project, "name", allowBlank = false)
        validateText(project, "note", max = 1200)
        project.integer("kerf", 0, 1000)
        project.integer("trim", 0, 10_000)
        project.integer("useful", 0, 10_000_000)
        val stocks = project.stocks()
        val parts = project.parts()
        require(stocks.size <= 30 && parts.size <= 60) { "Не более 30 строк заготовок и 60 строк деталей" }
        stocks.forEach { stock -> identifier(stock); validateText(stock, "name", allowBlank = false); stock.integer("length", 1, 10_000_000); stock.integer("qty", 1, 500) }
        parts.forEach { part -> identifier(part); validateText(part, "name", allowBlank = false); part.integer("length", 1, 10_000_000); part.integer("qty", 1, 500) }
        // Each qty was already capped at 500 over at most 30 or 60 rows, so these Int sums cannot
        // overflow.
        val stockUnits = stocks.sumOf { it.getInt("qty") }
        val partUnits = parts.sumOf { it.getInt("qty") }
        require(stockUnits <= 500 && partUnits <= 500) { "Не более 500 заготовок и 500 деталей в проекте" }
    }
}

/**
 * Text may be at most max characters long; when allowBlank is false it must also contain a
 * non-blank character.
 */
private fun validateText(obj: JSONObject, key: String, max: Int = 120, allowBlank: Boolean = true) {
    val text = obj.getString(key)
    require(text.length <= max && (allowBlank || text.isNotBlank())) { "Проверьте $key" }
}

/**
 * Trims name and note, gives the project a fresh id from deskId, and starts it with empty stock
 * and part arrays.
 */
fun newLinearProject(name: String, kerf: Long, trim: Long, useful: Long, note: String) =
    JSONObject().put("id", deskId()).put("name", name.trim()).put("kerf", kerf).put("trim", trim)
        .put("useful", useful).put("note", note.trim()).put("stocks", JSONArray()).put("parts", JSONArray())

fun newLinearRow(name: String, length: Long, qty: Int) =
    JSONObject().put("id", deskId()).put("name", name.trim()).put("length", length).put("qty", qty)

/**
 * If a row with the same id exists, it is replaced in place and order is kept; otherwise the row
 * is appended. A new array is returned.
 */
fun replaceLinearRow(rows: List<JSONObject>, row: JSONObject): JSONArray {
    val id = row.getString("id")
    return JSONArray(if (rows.any { it.getString("id") == id }) rows.map { if (it.getString("id") == id) row else it } else rows + row)
}

/**
 * Values are in tenths: kerf 3 mm, trim 5 mm per end, useful remainder 200 mm, bars 6000 mm ×2 and
 * 2500 mm ×1, parts 1980 mm ×4 and 1150 mm ×3.
 */
fun builtinLinearDemo(): JSONObject = newLinearProject(
    "DEMO · рама и перемычки", 30, 50, 2_000,
    "Вымышленные размеры для знакомства. Один материал и сечение."
).put("stocks", JSONArray(listOf(newLinearRow("DEMO хлыст", 60_000, 2), newLinearRow("DEMO остаток", 25_000, 1))))
    .put("parts", JSONArray(listOf(newLinearRow("DEMO стойка", 19_800, 4), newLinearRow("DEMO перемычка", 11_500, 3))))

// A piece fits when it takes the remainder exactly or still leaves room for the kerf.
private fun fits(kerf: Long, remaining: Long, length: Long) = remaining == length || remaining >= length + kerf

private fun buildLinearPlan(project: JSONObject, ascending: Boolean, longStockFirst: Boolean): LinearPlan {
    val kerf = project.getLong("kerf")
    val trim = project.getLong("trim")
    val stocks = ArrayList<LinearStock>()
    // Each row is expanded into qty separate instances, numbered from 1.
    project.stocks().forEach { stock -> repeat(stock.getInt("qty")) { stocks += LinearStock(stock.getString("id"), stock.getString("name"), stock.getLong("length"), it + 1) } }
    // sortedBy is stable, so stocks of equal length keep their row order; the same holds for the
    // pieces below.
    val unused = (if (longStockFirst) stocks.sortedByDescending { it.length } else stocks.sortedBy { it.length }).toMutableList()
    val pieces = ArrayList<LinearPiece>()
    project.parts().forEach { part -> repeat(part.getInt("qty")) { pieces += LinearPiece(part.getString("id"), part.getString("name"), part.getLong("length"), it + 1) } }
    val ordered = if (ascending) pieces.sortedBy { it.length } else pieces.sortedByDescending { it.length }
    val bars = ArrayList<LinearBar>()
    val unplaced = ArrayList<LinearPiece>()

    ordered.forEach { piece ->
        // Best fit among open bars, otherwise open the first stock that can hold the piece.
        val exact = bars.indices.filter { fits(kerf, bars[it].remaining, piece.length) }.minByOrNull { bars[it].remaining }
        // A new stock must hold the piece within its length minus trim at both ends. For example,
        // 60_000 − 2·50 = 59_900, which holds 19_800 because 59_900 ≥ 19_800 + 30.
        val barIndex = exact ?: unused.indexOfFirst { fits(kerf, it.length - 2 * trim, piece.length) }.let { stockIndex ->
            if (stockIndex < 0) null else unused.removeAt(stockIndex).also { bars += LinearBar(it, emptyList(), trim) }.let { bars.lastIndex }
        }
        if (barIndex == null) {
            unplaced += piece
            return@forEach
        }
        val bar = bars[barIndex]
        // With kerf 30 and a piece of 19_800: a remainder of 19_800 takes it with no saw loss,
        // 19_830 takes it and charges 30, and 19_829 is rejected by fits.
        val sawLoss = if (bar.remaining == piece.length) 0L else kerf
        val start = bar.cursor
        val end = bar.cursor + piece.length
        bars[barIndex] = bar.copy(cuts = bar.cuts + LinearCut(piece, start, end, sawLoss))
    }
    return LinearPlan(bars.toList(), unplaced.toList(), unused.toList(), project.getLong("useful"))
}

fun calculateLinearPlan(project: JSONObject): LinearPlan {
    // The project is validated by wrapping it alone in a new seed book, so the limits and id
    // uniqueness are checked only within that project.
    validateLinearBook(linearSeed().put("projects", JSONArray(listOf(project))))
    // Tries every pairing of piece order (descending or ascending) with stock order (shortest
    // first or longest first).
    val candidates = listOf(false to false, false to true, true to false, true to true).map { (ascending, longStockFirst) -> buildLinearPlan(project, ascending, longStockFirst) }
    // Fewest unplaced pieces wins, then smaller inputLength, then fewer bars, then less loss. On a
    // full tie minWith keeps the earlier candidate in the list.
    return candidates.minWith(compareBy<LinearPlan> { it.unplaced.size }.thenBy { it.inputLength }.thenBy { it.bars.size }.thenBy { it.loss })
}

/**
 * Builds plain text lines in order: project header, totals, one block per bar, unplaced pieces,
 * then unused stock. Empty strings act as section breaks.
 */
fun linearPdfLines(project: JSONObject, plan: LinearPlan): List<String> {
    val lines = mutableListOf<String>()
    lines += "Проект: ${project.getString("name")}"
    lines += project.getString("note")
    lines += "Все длины в миллиметрах. Один материал и сечение на проект."
    lines += "Пропил ${mm(project.getLong("kerf"))} мм; торцовка с каждого конца ${mm(project.getLong("trim"))} мм."
    lines += "Эвристический расчёт, математический минимум не гарантируется. Перед резкой сверяйте размеры."
    lines += "Полный пропил после каждой детали; при точном выходе в правый торец пропила нет. Углы и механика станка не учитываются."
    lines += "Использовано хлыстов: ${plan.bars.size}; деталей: ${plan.bars.sumOf { it.cuts.size }}; не размещено: ${plan.unplaced.size}."
    lines += "Деловые остатки от ${mm(plan.usefulMinimum)} мм: ${mm(plan.usefulRemainder)} мм. Потери с торцовкой: ${mm(plan.loss)} мм."
    plan.bars.forEachIndexed { index, bar ->
        lines += ""
        lines += "Хлыст ${index + 1}: ${bar.stock.name} №${bar.stock.instance}, ${mm(bar.stock.length)} мм"
        bar.cuts.forEach { cut -> lines += "${cut.piece.name} №${cut.piece.instance}: длина ${mm(cut.piece.length)}; начало ${mm(cut.start)}; конец ${mm(cut.end)}; пропил после ${mm(cut.sawLoss)}" }
        // A remainder counts as useful only if it is positive and at least the project's useful
        // minimum; zero is always waste, even when the minimum is 0.
        lines += "Остаток: ${mm(bar.remaining)} мм (${if (bar.remaining > 0 && bar.remaining >= plan.usefulMinimum) "деловой" else "отход"})"
    }
    if (plan.unplaced.isNotEmpty()) {
        lines += ""
        lines += "НЕ РАЗМЕЩЕНО — добавьте подходящие заготовки:"
        plan.unplaced.forEach { piece -> lines += "${piece.name} №${piece.instance}: ${mm(piece.length)} мм" }
    }
    lines += ""
    lines += "Неиспользованных заготовок: ${plan.unused.size}. Склад автоматически не списывается."
    return lines
}

/**
 * Writes one row per placed cut with its 1-based bar number, then one row per unplaced piece.
 * Every row has the same eleven columns as the header.
 */
fun linearCutCsv(project: JSONObject, plan: LinearPlan): ByteArray {
    val rows = mutableListOf<List<String>>()
    rows += listOf("Проект", "Хлыст", "Заготовка", "Длина хлыста мм", "Деталь", "Номер детали", "Длина мм", "Начало от левого края мм", "Конец детали мм", "Пропил после мм", "Статус")
    plan.bars.forEachIndexed { barIndex, bar -> bar.cuts.forEach { cut -> rows += listOf(project.getString("name"), (barIndex + 1).toString(), bar.stock.name, mm(bar.stock.length), cut.piece.name, cut.piece.instance.toString(), mm(cut.piece.length), mm(cut.start), mm(cut.end), mm(cut.sawLoss), "РАЗМЕЩЕНО") } }
    // Unplaced rows leave the bar, stock and position columns empty.
    plan.unplaced.forEach { piece -> rows += listOf(project.getString("name"), "", "", "", piece.name, piece.instance.toString(), mm(piece.length), "", "", "", "НЕ РАЗМЕЩЕНО") }
    return deskCsv(rows)
}
