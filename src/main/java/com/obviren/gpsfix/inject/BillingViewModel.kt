/*
 * Subclasses BillingModel unchanged, passing the context straight to its constructor.
 */
package com.obviren.gpsfix.inject

import android.content.Context
import billing.BillingModel

class BillingViewModel(context: Context) : BillingModel(context)
