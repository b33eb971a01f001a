// STAND-IN for the app store's billing service, which is not rebuilt here: it has just the members
// that ProPurchase and ProController call. It answers unpaid; nothing in the app makes it paid, only
// a test's own call to setPaidForTest.
package store.tastyplay.linearcut.billing

import android.app.Activity

object StoreBilling {
    @Volatile private var paid = false

    /** Whether the product is owned. */
    fun owned(activity: Activity, product: String): Boolean = paid

    /** The store's purchase flow; without a store, it reports the purchase as not made. */
    fun purchase(activity: Activity, product: String, done: (Boolean) -> Unit) = done(paid)

    fun setPaidForTest(value: Boolean) { paid = value }
}
