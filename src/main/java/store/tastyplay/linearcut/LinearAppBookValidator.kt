/*
 * Wraps validateLinearBook as a function object that takes the book JSONObject.
 */
package store.tastyplay.linearcut

import org.json.JSONObject

internal object LinearAppBookValidator : (JSONObject) -> Unit {
    override fun invoke(linearBook: JSONObject) = validateLinearBook(linearBook)
}
