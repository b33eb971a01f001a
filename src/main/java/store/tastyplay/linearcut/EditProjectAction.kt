/*
 * Invoking it stores this project as the edit target first, then sets the form flag to open the
 * form.
 */
package store.tastyplay.linearcut

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EditProjectAction(
    private val project: JSONObject,
    private val editProject: MutableState<JSONObject?>,
    private val projectForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { editProject.value = project; projectForm.value = true }
}
