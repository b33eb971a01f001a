package store.tastyplay.linearcut

import org.json.JSONObject

private class ProjectContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    /**
     * Content type of the item at this index, which must be within items.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
