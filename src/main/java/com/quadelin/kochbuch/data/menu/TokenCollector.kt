package com.quadelin.kochbuch.data.menu

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

    /**
     * Reagiert auf jeden neuen Token: die Server-Menues werden geleert
     * und bei gesetztem Token neu geladen. Fehler beim Laden werden
     * verschluckt.
     */
    internal class TokenCollector(
        private val service: MenuService,
        private val scope: CoroutineScope
    ) : FlowCollector<String?> {

        override suspend fun emit(value: String?) {
            // Bei jedem Tokenwechsel leeren, auch beim Logout.
            service.remoteMenus.value = emptyList()
            // Null means logged out: the list stays empty and no load is tried. A failed load also
            // leaves it empty.
            if (value != null) runCatching { service.refresh() }
        }
    }
