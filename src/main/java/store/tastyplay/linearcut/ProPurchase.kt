/*
 * Ties the PRO product to the store billing object. ProPurchase asks whether the product is owned,
 * ProController shows the buying dialog, and ProShell makes the composed content depend on
 * ProUi.revision, so that a purchase shows on screen.
 */
package store.tastyplay.linearcut

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import store.tastyplay.linearcut.billing.StoreBilling

const val PRO_PRODUCT = "linear_cut_pro"

// The PRO purchase check: only the store's answer counts.
class ProPurchase(private val activity: ComponentActivity) {
    /**
     * Asks the store on every call; nothing is cached here.
     */
    fun active(): Boolean = StoreBilling.owned(activity, PRO_PRODUCT)
}

// The purchase panel. A purchase that goes through raises ProUi.revision.
class ProController(private val activity: ComponentActivity) {
    /**
     * The toast appears whether or not the purchase went through, but only a completed purchase
     * raises revision. Cancel just closes the dialog.
     */
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle("PRO")
            .setMessage("PDF-карта и CSV-список резов вашего проекта.")
            .setPositiveButton("Купить") { _, _ ->
                StoreBilling.purchase(activity, PRO_PRODUCT) { bought ->
                    if (bought) ProUi.revision++
                    Toast.makeText(activity, if (bought) "PRO подключён" else "Покупка не завершена", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}

@Composable
fun ProShell(content: @Composable () -> Unit) {
    // Reading revision here makes a purchase recompose the app.
    ProUi.revision
    content()
}
