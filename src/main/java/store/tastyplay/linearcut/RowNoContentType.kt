package store.tastyplay.linearcut

private object RowNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
