package com.quadelin.kochbuch.data.shopping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Drops cached remote data on every token change and refreshes while signed in; refresh failures are ignored. */
internal class RefreshTokenCollector(
    private val service: ShoppingService,
    private val scope: CoroutineScope,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Cleared on every change, sign-out included, so the previous account's lists and details
        // never outlive its token.
        service.remoteLists.value = emptyList()
        service.details.clear()
        if (value != null) scope.runCatching { service.refresh() }
    }
}
