package billing

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Connects to Play billing and hands each list of in-app purchases to onPurchases: the owned ones
 * once connected, then every update. Where the store can't be reached the list is empty (unpaid).
 */
class BillingManager(context: Context, private val onPurchases: (List<Purchase>) -> Unit) :
    BillingClientStateListener, PurchasesUpdatedListener {

    private val client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    init {
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases -> onPurchases(purchases) }
        } else {
            Log.d(BillingManagerTag.tag, "billing unavailable: ${result.responseCode}")
            onPurchases(emptyList())
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(BillingManagerTag.tag, "disconnected")
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            onPurchases(purchases)
        }
    }

    /**
     * Ends the connection.
     */
    fun endConnection() {
        client.endConnection()
    }
}
