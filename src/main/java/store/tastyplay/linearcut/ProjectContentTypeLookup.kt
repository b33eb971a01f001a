package store.tastyplay.linearcut

import org.json.JSONObject

private class ProjectContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    /**
     * Content type of the item at index p1, which must be within items.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
