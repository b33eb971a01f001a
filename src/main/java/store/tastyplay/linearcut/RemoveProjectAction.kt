/*
 * Invoking it only records a pending removal: the "project" tag paired with this project.
 */
package store.tastyplay.linearcut

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RemoveProjectAction(
    private val project: JSONObject,
    private val removal: MutableState<Pair<String, JSONObject>?>
) : () -> Unit {
    override fun invoke() { removal.value = "project" to project }
}
