package store.tastyplay.linearcut

import org.json.JSONObject

private class ProjectKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    /**
     * Key of the item at this index, which must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
