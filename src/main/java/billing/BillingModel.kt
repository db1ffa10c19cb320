package billing

import android.content.Context
import android.util.Log
import com.android.billingclient.api.j_2

open class BillingModel(private val context: Context) {

    private var _products: List<j_2>? = null
    private var _manager: BillingManager? = null
    private val cachedProducts: g.a.b_2<List<j_2>>
    private val productUpdates: g.a.b_2<List<j_2>> =
        g.a.b_2.a(g.a.d_2 { emitter ->
            Log.d(BillingModelTag.tag, "subscribed")
            // A new BillingManager is created for each subscription and replaces any earlier one
            // in _manager.
            _manager = BillingManager(context) {
                // Only forward product lists that differ from the last one
                if (_products != it) {
                    _products = it
                    emitter.a(it)
                }
            }
            // On disposal the manager is released and cleared, so getManager returns null
            // afterwards.
            emitter.a(g.a.k.b_2 {
                Log.d(BillingModelTag.tag, "unsubscribed")
                _manager?.a()
                _manager = null
            })
        }).a()


    init {
        // Subscribers first receive the live updates, then the last stored list (if any) once
        // those complete.
        cachedProducts =
            productUpdates.a(
                g.a.b_2.a(
                    g.a.d_2 {
                        // Emit the last known products, if any, then complete
                        _products?.let { prod -> it.a(prod) }
                        // Completes right away, so a null _products yields an empty completion.
                        it.b()
                    }
                )
            )
    }

    fun getCachedProducts(): g.a.b_2<List<j_2>> {
        return cachedProducts
    }

    fun getManager(): BillingManager? {
        return _manager
    }

    /**
     * Swapping the manager here bypasses the release done on unsubscribe.
     */
    fun setManager(manager: BillingManager?) {
        _manager = manager
    }

}
