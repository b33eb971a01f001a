/*
 * Content-type lambda that returns null for every stock row item.
 */
package store.tastyplay.linearcut

private object RowNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
