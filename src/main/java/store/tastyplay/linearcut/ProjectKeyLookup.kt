package store.tastyplay.linearcut

import org.json.JSONObject

private class ProjectKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    /**
     * Key of the item at index p1, which must be within items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
