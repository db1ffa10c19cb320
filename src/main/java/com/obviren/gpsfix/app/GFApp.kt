/*
 * Builds the app-wide AppComponent once in onCreate and exposes it through the companion object.
 */
package com.obviren.gpsfix.app

import android.app.Application

class GFApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appComponent = DaggerAppComponent.builder().setAppModule(AppModule(this)).build()

    }

    companion object ComponentHolder {
        private lateinit var appComponent: AppComponent

        /**
         * Throws if called before onCreate has set appComponent.
         */
        fun getAppComponent(): AppComponent {
            return appComponent
        }
    }
}
