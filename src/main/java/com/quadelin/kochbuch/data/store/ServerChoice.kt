package com.quadelin.kochbuch.data.store

/** Requested backend. */
enum class ServerChoice { PROD, TEST, CUSTOM }
