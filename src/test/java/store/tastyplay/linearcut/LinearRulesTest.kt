/*
 * Robolectric unit tests of the rules and writers, run without any screen. Helpers build a book
 * from linearSeed with JSON projects whose stock and part rows have the given lengths and
 * quantities, and each test checks one function on hand-picked edge cases. Lengths are in tenths
 * of a millimetre, as lengthInput shows by turning "12,5" into 125, and the plan figures are
 * traced in those units.
 */
package store.tastyplay.linearcut

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the jobs rest on: length input, the book's limits, row replacement, the plan, the
// stored book's lock, and the CSV and PDF writers.
@RunWith(RobolectricTestRunner::class)
class LinearRulesTest {
    /**
     * Names each row "S" or "D" plus its length and puts kerf and trim straight into the project,
     * so every figure in the plan tests is in tenths of a millimetre.
     */
    private fun project(kerf: Long, trim: Long, stocks: List<Pair<Long, Int>>, parts: List<Pair<Long, Int>>) =
        newLinearProject("P", kerf, trim, 2_000, "")
            .put("stocks", JSONArray(stocks.map { (length, qty) -> newLinearRow("S$length", length, qty) }))
            .put("parts", JSONArray(parts.map { (length, qty) -> newLinearRow("D$length", length, qty) }))

    /**
     * Replaces the seed's projects with the given ones and keeps its other fields.
     */
    private fun book(vararg projects: JSONObject) = linearSeed().put("projects", JSONArray(projects.toList()))

    /**
     * Comma and dot are both accepted and blanks are trimmed. Two decimals, text, negatives and
     * zero are refused, and zero passes only when the second argument is true. The third argument
     * is an upper bound: "100" gives 1000, equal to it and accepted, while "100,5" gives 1005 and
     * is refused.
     */
    @Test
    fun lengthInputTakesMillimetresWithOneDecimalWithinItsBounds() {
        assertEquals(125L, lengthInput("12,5"))
        assertEquals(125L, lengthInput(" 12.5 "))
        assertNull(lengthInput("12,34"))
        assertNull(lengthInput("abc"))
        assertNull(lengthInput("-1"))
        assertNull(lengthInput("0"))
        assertEquals(0L, lengthInput("0", true))
        assertEquals(1_000L, lengthInput("100", true, 1_000L))
        assertNull(lengthInput("100,5", true, 1_000L))
        assertNull(lengthInput("12345678"))
    }

    @Test
    fun validateLinearBookRefusesWhatBreaksItsLimits() {
        validateLinearBook(book(builtinLinearDemo()))
        // Thirty stock rows and sixty part rows pass, and one more of either is refused below.
        // Fifty-one projects, a fractional kerf, a blank name, two projects sharing an id, and a
        // wrong app or schema field are refused too.
        validateLinearBook(book(project(30, 0, List(30) { 10L to 1 }, List(60) { 10L to 1 })))
        fun refused(book: JSONObject) = try { validateLinearBook(book); fail("accepted $book") } catch (_: Exception) {}
        refused(book(*Array(51) { builtinLinearDemo() }))
        refused(book(project(30, 0, List(31) { 10L to 1 }, emptyList())))
        refused(book(project(30, 0, emptyList(), List(61) { 10L to 1 })))
        refused(book(project(30, 0, listOf(10L to 250, 20L to 251), emptyList())))
        refused(book(project(30, 0, emptyList(), listOf(10L to 501))))
        refused(book(project(30, 0, listOf(0L to 1), emptyList())))
        refused(book(project(1_001, 0, emptyList(), emptyList())))
        refused(book(builtinLinearDemo().put("kerf", 2.5)))
        refused(book(builtinLinearDemo().put("name", " ")))
        refused(book(project(30, 0, emptyList(), emptyList()).put("id", "same"), project(30, 0, emptyList(), emptyList()).put("id", "same")))
        refused(book(builtinLinearDemo()).put("app", "other"))
        refused(book(builtinLinearDemo()).put("schema", 2))
    }

    @Test
    fun replaceLinearRowReplacesInPlaceOrAppends() {
        val rows = listOf(newLinearRow("a", 10, 1), newLinearRow("b", 20, 1))
        // A parsed copy of the first row with only its name changed, so it still matches that row
        // and replaces it in place; a fresh row matches none and is appended.
        val changed = JSONObject(rows[0].toString()).put("name", "a2")
        assertEquals(listOf("a2", "b"), replaceLinearRow(rows, changed).objects().map { it.getString("name") })
        assertEquals(listOf("a", "b", "c"), replaceLinearRow(rows, newLinearRow("c", 30, 1)).objects().map { it.getString("name") })
    }

    @Test
    fun planTrimsBothEndsAndChargesKerfAfterEachPieceButNotAtAnExactFit() {
        // With trim 50, kerf 30, a 10000 stock and two 3000 pieces, the first cut runs from 50 to
        // 3050 and the kerf moves the next start to 3080. The second cut ends at 6080, plus 30 of
        // kerf gives 6110, and the far trim leaves 10000 − 50 − 6110 = 3840.
        val bar = calculateLinearPlan(project(30, 50, listOf(10_000L to 1), listOf(3_000L to 2))).bars.single()
        assertEquals(listOf(50L, 3_080L), bar.cuts.map { it.start })
        assertEquals(listOf(3_050L, 6_080L), bar.cuts.map { it.end })
        assertEquals(listOf(30L, 30L), bar.cuts.map { it.sawLoss })
        assertEquals(10_000L - 50 - 6_110, bar.remaining)

        // 6100 less two trims of 50 is exactly 6000, so the piece takes all of it and no kerf is
        // charged.
        val exact = calculateLinearPlan(project(30, 50, listOf(6_100L to 1), listOf(6_000L to 1))).bars.single()
        assertEquals(0L, exact.cuts.single().sawLoss)
        assertEquals(0L, exact.remaining)
        // 29 tenths left over are less than the kerf, so the piece does not fit.
        val tooTight = calculateLinearPlan(project(30, 0, listOf(6_029L to 1), listOf(6_000L to 1)))
        assertTrue(tooTight.bars.isEmpty())
        assertEquals(1, tooTight.unplaced.size)
    }

    @Test
    fun planTakesTheBestOfTheFourOrdersAndListsWhatDoesNotFit() {
        // Short stock first places the pieces on both stocks; long stock first needs only the 500 mm one.
        val plan = calculateLinearPlan(project(0, 0, listOf(5_000L to 1, 3_000L to 1), listOf(3_000L to 1, 2_000L to 1)))
        assertEquals(listOf(5_000L), plan.bars.map { it.stock.length })
        // The 3000 stock is reported as unused rather than dropped.
        assertEquals(listOf(3_000L), plan.unused.map { it.length })

        // On a 1000 stock with kerf 30, the 500 piece fits. The two 2000 pieces are longer than
        // the stock, so they are listed as unplaced and numbered by their instance within the row.
        val unplaced = calculateLinearPlan(project(30, 0, listOf(1_000L to 1), listOf(500L to 1, 2_000L to 2)))
        assertEquals(listOf(2_000L, 2_000L), unplaced.unplaced.map { it.length })
        assertEquals(listOf(1, 2), unplaced.unplaced.map { it.instance })
        assertEquals(1, unplaced.bars.single().cuts.size)
    }

    @Test
    fun deskBookLocksOnAnUnreadableFileAndLeavesItAsItWas() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A valid save returns true, and a new DeskBook on the same context reads it back. The
        // validator refuses a book with the wrong schema, so that save returns false.
        val saved = DeskBook(context, LinearAppBookSeed, LinearAppBookValidator)
        assertTrue(saved.save(book(builtinLinearDemo())))
        assertEquals(1, DeskBook(context, LinearAppBookSeed, LinearAppBookValidator).document.projects().size)
        assertFalse(saved.save(book(builtinLinearDemo()).put("schema", 2)))

        // An unparseable file locks the book. Save is refused, the file keeps its bytes and backup
        // returns them unchanged, so nothing overwrites what could not be read.
        val file = File(context.filesDir, "desk-book-v1.json").apply { writeText("{broken") }
        val locked = DeskBook(context, LinearAppBookSeed, LinearAppBookValidator)
        assertTrue(locked.locked)
        assertTrue(locked.error.startsWith("Книга не прочитана"))
        assertFalse(locked.save(book(builtinLinearDemo())))
        assertEquals("{broken", file.readText())
        assertArrayEquals("{broken".toByteArray(), locked.backup())
    }

    @Test
    fun deskCsvQuotesOnlyFieldsThatNeedIt() {
        // "1,5" stays bare because only semicolons, quotes and line breaks force quoting. The
        // empty last field leaves a semicolon right before the row's CRLF.
        val csv = String(deskCsv(listOf(listOf("a", "1,5", "x;y"), listOf("say \"hi\"", "two\nlines", ""))), Charsets.UTF_8)
        assertEquals("a;1,5;\"x;y\"\r\n\"say \"\"hi\"\"\";\"two\nlines\";\r\n", csv)
    }

    @Test
    fun deskPdfPutsEveryLineOnAsManyPagesAsNeeded() {
        // ISO-8859-1 maps every byte to one char, so the binary PDF decodes whole; \b keeps "/Type
        // /Pages" out of the count. At 54 rows a page, 21 rows make one page and 201 make four.
        fun pages(pdf: ByteArray) = Regex("/Type /Page\\b").findAll(String(pdf, Charsets.ISO_8859_1)).count()
        assertEquals(1, pages(deskPdf("T", List(20) { "line $it" })))
        // A page holds well under a hundred lines, so two hundred need at least three pages.
        assertTrue(pages(deskPdf("T", List(200) { "line $it" })) >= 3)
    }
}
