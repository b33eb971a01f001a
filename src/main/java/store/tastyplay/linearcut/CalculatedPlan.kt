/*
 * Parses the project JSON and computes its plan; any thrown exception becomes a failed Result.
 */
package store.tastyplay.linearcut

import org.json.JSONObject

internal suspend fun calculatedPlan(projectJson: String): Result<LinearPlan> = runCatching {
    calculateLinearPlan(JSONObject(projectJson))
}
