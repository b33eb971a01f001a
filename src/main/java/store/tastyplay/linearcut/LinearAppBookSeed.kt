/*
 * Exposes linearSeed as a no-argument function object returning a JSONObject.
 */
package store.tastyplay.linearcut

import org.json.JSONObject

internal object LinearAppBookSeed : () -> JSONObject {
    override fun invoke(): JSONObject = linearSeed()
}
