/*
 * A named export payload with its MIME type and a post-save callback.
 */
package store.tastyplay.linearcut

data class DeskOutput(val name: String, val mime: String, val bytes: ByteArray,
    val afterSaved: () -> Unit = {})
