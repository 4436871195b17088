// Replacement of the maker's common library: keeps the app context for the helpers.
package com.zm.common

import android.app.Application

open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        lateinit var app: Application
    }
}
