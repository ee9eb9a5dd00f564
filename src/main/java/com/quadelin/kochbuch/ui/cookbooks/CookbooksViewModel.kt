package com.quadelin.kochbuch.ui.cookbooks

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadelin.kochbuch.AppContainer
import com.quadelin.kochbuch.data.CookbookRepository
import com.quadelin.kochbuch.data.model.CookbookConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CookbooksViewModel(
    private val app: AppContainer,
) : ViewModel() {
    private val repo = app.cookbooks

    // first = the live config list; second = each cookbook's recipe count.
    private val counts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Holds only the latest failure; a later one overwrites it.
     */
    val error = MutableStateFlow<Throwable?>(null)

    /**
     * Stays null until the cookbook list first emits. counts starts as an empty map, so a book can
     * briefly lack a count. The 5 s window keeps upstream running across short unsubscribes.
     */
    val state: StateFlow<Pair<List<CookbookConfig>, Map<String, Int>>?> =
        repo.cookbooks.combine(counts) { books, c -> books to c }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Whether the server overview is live; false until the repository says otherwise.
    val live = repo.liveOverview()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** A transfer in progress ([done]/[total] recipes). Null when idle. */
    data class Transfer(val export: Boolean, val name: String, val done: Int = 0, val total: Int = 0)

    /** Outcome of a finished transfer. */
    sealed interface TransferResult {
        data class Exported(val r: CookbookRepository.ExportResult) : TransferResult
        data class Imported(val r: CookbookRepository.ImportResult) : TransferResult
    }

    init {
        // Load the cookbooks on start, then recount recipes whenever the list
        // or the repository's change stream emits.
        viewModelScope.launch {
            merge(repo.cookbooks.onStart { repo.allCookbooks() }, repo.changes).collect {
                refreshCounts()
            }
        }
        refreshServer()
    }

    val transfer = MutableStateFlow<Transfer?>(null)
    val transferResult = MutableStateFlow<TransferResult?>(null)

    fun refreshServer() = viewModelScope.launch {
        // Only when an account is loaded; failures are ignored and not
        // surfaced through [error].
        app.account.load() ?: return@launch
        runCatching { repo.refreshServerCookbooks() }
    }

    /** Recount every cookbook's recipes; -1 when a count can't be read. */
    private suspend fun refreshCounts() {
        val books = repo.allCookbooks()
        // The whole map is replaced, so removed books drop out. Server books use their own
        // recipeCount without reading summaries.
        counts.value = books.associate { b ->
            b.id to (
                if (b is CookbookConfig.Server) b.recipeCount
                else runCatching { repo.summaries(b.id).recipes.size }.getOrDefault(-1)
            )
        }
    }

    /** Export with live progress, then surface the written/skipped summary. */
    fun export(book: CookbookConfig, target: Uri) = runTransfer(
        Transfer(export = true, name = book.name),
    ) { TransferResult.Exported(repo.export(book.id, target, it)) }

    /** Import with live progress, then surface the added/skipped summary. */
    fun import(book: CookbookConfig, source: Uri) = runTransfer(
        Transfer(export = false, name = book.name),
    ) { TransferResult.Imported(repo.import(book.id, source, it)) }

    private fun runTransfer(
        start: Transfer,
        block: suspend ((Int, Int) -> Unit) -> TransferResult,
    ): Job = act {
        transfer.value = start
        try {
            // Each progress report keeps the start fields and only replaces done and total. The
            // result is set only on success. On failure transferResult keeps its earlier value.
            transferResult.value = block { d, t -> transfer.value = start.copy(done = d, total = t) }
        } finally {
            // Runs after success, failure or cancellation, so transfer is always back to null once
            // the job ends.
            transfer.value = null
        }
    }

    /** Rename a cookbook; failures land in [error]. */
    fun rename(id: String, name: String) = act { repo.rename(id, name) }
    fun move(id: String, delta: Int) = act { repo.move(id, delta) }
    fun remove(id: String) = act { repo.remove(id) }

    /**
     * Cancellation is rethrown so that a cancelled scope stops the coroutine and is never reported
     * in error. Other failures are caught and stored instead of crashing.
     */
    private fun act(block: suspend () -> Unit): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e
        }
    }
}
