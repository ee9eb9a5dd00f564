/*
 * Builds the AppContainer in onCreate and exposes it read-only to the rest of the app.
 */
package com.quadelin.kochbuch

import android.app.Application

class KochbuchApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
