/*
 * Holds one JSON book, loaded from app storage once at construction and written atomically through
 * AtomicFile. It exposes the book and an error message as Compose state. A read failure, a wrong
 * schema, a failed validator check, or a stored file over 2,000,000 bytes sets locked. A locked
 * book refuses every save, and backup then returns the raw stored bytes.
 */
package store.tastyplay.linearcut

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import org.json.JSONObject

class DeskBook(
    private val context: Context,
    seed: () -> JSONObject,
    private val validate: (JSONObject) -> Unit = {}
) {
    private val atomic = AtomicFile(File(context.filesDir, "desk-book-v1.json"))
    // Any exception from opening, reading, parsing, the schema check or validate becomes a failure
    // here, which sets locked; null means nothing is stored yet.
    private val loaded = runCatching {
        // No stored book yet (neither the file nor its backup): start from the seed.
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) {
            return@runCatching null
        }
        JSONObject(String(atomic.openRead().use(::readBounded), Charsets.UTF_8)).also {
            require(it.getInt("schema") == 1)
            validate(it)
        }
    }
    val locked: Boolean = loaded.isFailure
    // A locked book also shows seed(), since getOrNull yields null on failure.
    var document by mutableStateOf(loaded.getOrNull() ?: seed())
        private set
    var error by mutableStateOf(
        if (locked)
            "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. " +
                "Сохраните копию и напишите в поддержку."
        else ""
    )
        private set

    fun save(value: JSONObject): Boolean {
        if (locked) return false
        val result = runCatching {
            require(value.getInt("schema") == 1)
            validate(value)
            val bytes = value.toString(2).toByteArray(Charsets.UTF_8)
            // This is the same cap that readBounded enforces, so any saved book can be read back.
            require(bytes.size <= 2_000_000)
            val output = atomic.startWrite()
            try {
                output.write(bytes)
                atomic.finishWrite(output)
            } catch (e: Exception) {
                // failWrite discards the partial output and leaves the previous file intact;
                // rethrowing makes result a failure.
                atomic.failWrite(output)
                throw e
            }
        }
        if (result.isFailure) {
            error = "Не удалось сохранить книгу. Проверьте место на устройстве."
            return false
        }
        // Do not expose the caller's mutable holder after publication.
        document = JSONObject(value.toString())
        error = ""
        return true
    }

    fun copy(): JSONObject = JSONObject(document.toString())

    fun backup(): ByteArray {
        if (locked) {
            // This exports the unreadable stored bytes unchanged instead of the seed shown in
            // document.
            return atomic.openRead().use(::readBounded)
        }
        return document.toString(2).toByteArray(Charsets.UTF_8)
    }
}

// Reads the whole stream into memory.
internal fun readBounded(stream: InputStream): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(8192)
    while (true) {
        val read = stream.read(chunk)
        if (read < 0) break
        // The limit is checked before each chunk is appended: at 1,999,000 bytes buffered, an
        // 8192-byte read throws.
        require(buffer.size() + read <= 2_000_000)
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}
