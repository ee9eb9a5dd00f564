package com.quadelin.kochbuch.data

import okhttp3.OkHttpClient

/** The app's OkHttp client, shared so that all requests use one connection pool. */
object HttpClients {
    val shared: OkHttpClient by lazy { OkHttpClient() }
}
