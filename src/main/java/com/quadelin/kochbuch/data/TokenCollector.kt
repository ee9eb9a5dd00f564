package com.quadelin.kochbuch.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Runs on every emitted token; the "srv:" removal is done under sourcesMutex.
 */
internal class TokenCollector(
    private val repository: CookbookRepository,
    private val scope: CoroutineScope,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Drop all "srv:" sources on every token change, including logout.
        repository.sourcesMutex.withLock {
            repository.sources.keys.removeAll { it.startsWith("srv:") }
        }
        // A null token means logout, so server data is cleared and no refresh is attempted.
        if (value == null) {
            repository.clearServerData()
            repository._changes.tryEmit("*")
            return
        }
        // Failures are ignored; listeners are notified either way.
        scope.runCatching { repository.refreshServerCookbooks() }
        repository._changes.tryEmit("*")
    }
}
