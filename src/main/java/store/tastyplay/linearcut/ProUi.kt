/*
 * Keeps one ProController per installed activity and a revision counter held in Compose state, so
 * composables that read it recompose when it changes. guard runs the action only when ProPurchase
 * reports it active; otherwise it toasts the scope and shows that activity's controller.
 */
package store.tastyplay.linearcut

import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf

import java.util.concurrent.ConcurrentHashMap

object ProUi {
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        // Does nothing unless install ran for this activity and release has not.
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        val purchase = ProPurchase(activity)
        if (purchase.active()) {
            action()
        } else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
