package com.quadelin.kochbuch.data.model

/**
 * As a compile-time constant it is inlined into callers, so changing it requires recompiling them.
 */
const val SHARED_REMOTE_ID = "shared"
