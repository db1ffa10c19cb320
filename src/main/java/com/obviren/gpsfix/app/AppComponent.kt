package com.obviren.gpsfix.app

/**
 * Declares no members, so the built component exposes nothing to callers yet.
 */
interface AppComponent {

}
