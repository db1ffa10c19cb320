/*
 * Keeps the Context it was built with and returns it on request.
 */
package com.obviren.gpsfix.app

import android.content.Context

class AppModule(private val context: Context) {

    fun getContext(): Context {
        return context
    }
}
