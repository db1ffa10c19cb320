package billing

import android.content.Context
import android.util.Log
import com.android.billingclient.api.Purchase
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Cancellable

open class BillingModel(private val context: Context) {

    private var _products: List<Purchase>? = null
    private var _manager: BillingManager? = null
    private val cachedProducts: Observable<List<Purchase>>
    private val productUpdates: Observable<List<Purchase>> =
        Observable.create(ObservableOnSubscribe { emitter ->
            Log.d(BillingModelTag.tag, "subscribed")
            // A new BillingManager is created for each subscription and replaces any earlier one
            // in _manager.
            _manager = BillingManager(context) {
                // Only forward product lists that differ from the last one
                if (_products != it) {
                    _products = it
                    emitter.onNext(it)
                }
            }
            // On disposal the manager is released and cleared, so getManager returns null
            // afterwards.
            emitter.setCancellable(Cancellable {
                Log.d(BillingModelTag.tag, "unsubscribed")
                _manager?.endConnection()
                _manager = null
            })
        }).share()


    init {
        // Subscribers first receive the last stored list (if any), then the live updates, which
        // never complete.
        cachedProducts =
            Observable.create(
                ObservableOnSubscribe<List<Purchase>> {
                    // Emit the last known products, if any, then complete
                    _products?.let { prod -> it.onNext(prod) }
                    // Completes right away, so a null _products yields an empty completion.
                    it.onComplete()
                }
            ).concatWith(productUpdates)
    }

    fun getCachedProducts(): Observable<List<Purchase>> {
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
