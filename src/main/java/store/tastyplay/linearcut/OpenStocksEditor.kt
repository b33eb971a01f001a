/*
 * A no-argument action that selects the given project by its "id" and then sets the tab index to
 * 1, usable wherever a () -> Unit is expected.
 */
package store.tastyplay.linearcut

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenStocksEditor(
    private val project: JSONObject,
    private val selected: MutableState<String?>,
    private val tab: MutableIntState
) : () -> Unit {
    /**
     * getString throws JSONException if "id" is missing, so the tab is then left unchanged.
     */
    override fun invoke() {
        selected.value = project.getString("id")
        tab.intValue = 1
    }
}
