/*
 * Makes a new BillingViewModel for the given context on every create call.
 */
package com.obviren.gpsfix.inject

import android.content.Context

class BillingViewModelFactory {
    fun create(context: Context) = BillingViewModel(context)
}
