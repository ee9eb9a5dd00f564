/*
 * Runs a live subscription for the overview of all shopping lists. Values of a local live flag go
 * out through the producer's channel, and each "lists" message replaces service.remoteLists with
 * freshly converted models.
 */
package com.quadelin.kochbuch.data.shopping

import com.quadelin.kochbuch.data.account.ShoppingListDto
import com.quadelin.kochbuch.data.store.appJson
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonPrimitive

internal class LiveOverviewProducer(private val service: ShoppingService) {
	suspend fun run(scope: ProducerScope<Boolean>) {
		val liveFlag = MutableStateFlow(false)
		// Collecting a StateFlow delivers its current false value first and then each later
		// change, so the producer's consumers see the flag as a stream of Booleans.
		scope.launch { liveFlag.collect { scope.send(it) } }
		service.live.run(ShoppingListsLiveUrl, liveFlag) { message ->
			if (message["type"]?.jsonPrimitive?.content == "lists") {
				// If the "lists" key is missing (the !! throws) or the payload cannot be decoded,
				// this yields null, so the message is dropped and remoteLists keeps its previous
				// value.
				runCatching {
					appJson.decodeFromJsonElement(ListSerializer(ShoppingListDto.serializer()), message["lists"]!!)
				}.getOrNull()
					?.let { lists ->
						service.remoteLists.value = lists.map { dto -> with(service) { dto.toModel(false) } }
						service.account.reportResult(null)
					}
			}
			false
		}
	}
}
