package store.tastyplay.linearcut

/**
 * Gives every project a null content type, so all share one.
 */
private object ProjectNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
