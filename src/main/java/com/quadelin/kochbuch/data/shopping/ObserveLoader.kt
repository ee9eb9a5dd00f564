/*
 * Fetches one shopping list once, stores it through service.update and records the outcome on the
 * account. Only a success or a NotFound error marks the list as loaded.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.source.SourceException
import kotlinx.coroutines.flow.MutableStateFlow

private class ObserveLoader(
	private val service: ShoppingService,
	private val id: String,
	private val loaded: MutableStateFlow<Boolean>,
	private val state: MutableStateFlow<ShoppingList?>
) {
	suspend fun run() {
		runCatching { service.api().shoppingList(service.rid(id)) }.onSuccess {
			service.update(id, it)
			loaded.value = true
			service.account.reportResult(null)
		}.exceptionOrNull()?.let {
			service.account.reportResult(it)
			// Any other error leaves state and loaded unchanged, so the list still counts as not
			// loaded.
			if (it is SourceException.NotFound) {
				state.value = null
				loaded.value = true
			}
		}
	}
}
