/*
 * Content-type lambda that returns null for every project item.
 */
package store.tastyplay.linearcut

private object ProjectNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
