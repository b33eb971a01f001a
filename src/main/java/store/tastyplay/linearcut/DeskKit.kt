/*
 * Shared Compose pieces and file writers for the app's screens. DeskLayout frames a screen with a
 * title and subtitle over the caller's content, and the notice, button, row, form and field
 * composables stack inside it. rememberDeskBook and rememberDeskExporter build their objects once
 * per composition from LocalContext, so each screen keeps one book and one picker launcher.
 * deskPdf and deskCsv turn plain text rows into byte arrays that the exporter writes through a
 * DeskOutput, whose afterSaved runs only after a successful write.
 */
package store.tastyplay.linearcut

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONObject

// The app's own small screen kit: layout, notices, buttons, list rows, forms, the stored book,
// the file exporter, and the PDF and CSV writers.

val ColorTeal = Color(0xFF28788B)

/**
 * Fills the whole surface with a 12 dp padded column, and the caller's content follows the
 * subtitle with 4 dp between all children, so it needs no spacing of its own.
 */
@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontSize = 22.sp, color = ColorTeal)
            Text(subtitle, fontSize = 13.sp)
            content()
        }
    }
}

@Composable
fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4D6))) {
        Text(text, Modifier.padding(10.dp), fontSize = 13.sp)
    }
}

/**
 * A full-width button; when disabled it is still drawn but ignores taps.
 */
@Composable
fun DeskAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(label) }
}

/**
 * The color tints both the title and the badge. The badge line and the third button appear only
 * when their text is non-null, so thirdAction can never be reached without thirdLabel.
 */
@Composable
fun DeskRow(
    title: String,
    subtitle: String,
    badge: String?,
    color: Color,
    firstLabel: String,
    firstAction: () -> Unit,
    secondLabel: String,
    secondAction: () -> Unit,
    thirdLabel: String? = null,
    thirdAction: () -> Unit = {},
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontSize = 18.sp, color = color)
            Text(subtitle, fontSize = 13.sp)
            if (badge != null) Text(badge, fontSize = 12.sp, color = color)
            Row {
                TextButton(firstAction) { Text(firstLabel) }
                TextButton(secondAction) { Text(secondLabel) }
                if (thirdLabel != null) TextButton(thirdAction) { Text(thirdLabel) }
            }
        }
    }
}

/**
 * Both the dismiss button and a tap outside call onBack. onSave is only called: the dialog stays
 * until the caller stops composing DeskForm. The body scrolls, so long forms fit on short screens.
 */
@Composable
fun DeskForm(title: String, onBack: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = { TextButton(onSave, content = ComposableSingletonsDeskKitKt.saveLabel) },
        dismissButton = { TextButton(onBack, content = ComposableSingletonsDeskKitKt.cancelLabel) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp), content = content) },
    )
}

/**
 * numeric only switches to a decimal keyboard, and any text still reaches onChange, so callers
 * must parse it. A lines value of 1 gives a single-line field, and larger values give a multi-line
 * field at least that tall.
 */
@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = false, lines: Int = 1) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        singleLine = lines == 1,
        minLines = lines,
    )
}

@Composable
fun rememberDeskBook(seed: () -> JSONObject, validate: (JSONObject) -> Unit): DeskBook {
    // The application context keeps the book free of any Activity that may be recreated.
    val context = LocalContext.current.applicationContext
    // With no keys, the book is built once per composition and later seed or validate lambdas are
    // ignored.
    return remember { DeskBook(context, seed, validate) }
}

// Asks for a document with the system's create-document picker, writes the output's bytes to the
// picked document and then calls afterSaved. A cancelled picker writes nothing.
@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // Holds the output between the launch and the picker's answer; the file is written from the
    // result callback, not from the lambda that launched the picker.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending.value
        val uri = result.data?.data
        // Cleared before the checks, so a cancelled or failed pick never leaves a stale output for
        // the next result.
        pending.value = null
        if (result.resultCode != Activity.RESULT_OK || uri == null || output == null) return@rememberLauncherForActivityResult
        // "wt" opens for writing and truncates, so a picked file that already has content is fully
        // replaced. A null stream fails the !! inside runCatching and shows the same toast as a
        // write error.
        runCatching { context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(output.bytes) } }
            .onSuccess { output.afterSaved() }
            .onFailure { Toast.makeText(context, "Файл не записан", Toast.LENGTH_LONG).show() }
    }
    return remember(launcher) {
        { output, _ ->
            pending.value = output
            launcher.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(output.mime).putExtra(Intent.EXTRA_TITLE, output.name)
            )
        }
    }
}

// Draws the title and every line on A4 pages, wrapping long lines and starting new pages as needed.
fun deskPdf(title: String, lines: List<String>): ByteArray {
    // 595 by 842 points is the A4 page. Text spans 515 points between the 40-point margins, and
    // every row, title or not, advances 14 points.
    val width = 595
    val height = 842
    val margin = 40f
    val step = 14f
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 15f; isFakeBoldText = true }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f }
    // Title rows come first, each paired with the paint that draws it, so the page loop needs no
    // separate case for the title.
    val rows = wrapLine(title, titlePaint, width - 2 * margin).map { it to titlePaint } +
        lines.flatMap { line -> wrapLine(line, paint, width - 2 * margin).map { it to paint } }
    val document = PdfDocument()
    try {
        var page: PdfDocument.Page? = null
        var pages = 0
        var y = 0f
        rows.forEach { (text, textPaint) ->
            if (page == null || y + step > height - margin) {
                page?.let(document::finishPage)
                page = document.startPage(PdfDocument.PageInfo.Builder(width, height, ++pages).create())
                y = margin
            }
            y += step
            page!!.canvas.drawText(text, margin, y, textPaint)
        }
        page?.let(document::finishPage)
        // The bytes are taken inside try, before finally closes the document; finally also runs
        // when writing fails.
        return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
    } finally {
        document.close()
    }
}

/**
 * Splits text into pieces that each fit the width in this paint, breaking at a space where it can.
 * An empty text gives one empty piece, so a blank line still takes a row.
 */
private fun wrapLine(text: String, paint: Paint, width: Float): List<String> {
    val parts = mutableListOf<String>()
    var rest = text
    while (rest.isNotEmpty()) {
        // coerceAtLeast(1) takes at least one character even when none fits, so the loop always
        // advances.
        var end = paint.breakText(rest, true, width, null).coerceAtLeast(1)
        // Backs up to the last space at or before the break. With "alpha beta gamma" and 12
        // characters fitting, the space at 10 wins, so "alpha beta" is one piece and "gamma" the
        // next. A space at 0 is ignored, since it would give an empty piece.
        if (end < rest.length) rest.lastIndexOf(' ', end).takeIf { it > 0 }?.let { end = it }
        parts += rest.substring(0, end)
        // Drops the spaces at the break so the next piece does not start with a blank.
        rest = rest.substring(end).trimStart()
    }
    return parts.ifEmpty { listOf("") }
}

// Semicolon-separated, as spreadsheets expect where the comma is the decimal separator. A field
// holding the separator, a quote or a line break is quoted, with its quotes doubled.
fun deskCsv(rows: List<List<String>>): ByteArray = rows.joinToString("") { row ->
    row.joinToString(";", postfix = "\r\n") { field ->
        if (field.any { it == ';' || it == '"' || it == '\n' || it == '\r' }) "\"" + field.replace("\"", "\"\"") + "\"" else field
    }
}.toByteArray(Charsets.UTF_8)

/**
 * A random UUID in its 36-character text form.
 */
fun deskId(): String = UUID.randomUUID().toString()

@Composable
fun LinearCutTheme(content: @Composable () -> Unit) {
    // Only the primary color is set; everything else keeps the light scheme's defaults.
    MaterialTheme(colorScheme = lightColorScheme(primary = ColorTeal), content = content)
}
