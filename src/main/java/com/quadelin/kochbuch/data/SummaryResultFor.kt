package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.model.CookbookConfig
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException

/**
 * Loads a cookbook's recipe summaries, forwarding fetch progress into the
 * shared [progressMap] and marking the entry done afterwards.
 * Returns the config paired with its [Result].
 */
internal suspend fun summaryResultFor(
    progressMap: ConcurrentHashMap<String, CookbookRepository.LoadProgress>,
    config: CookbookConfig,
    report: () -> Unit,
    repository: CookbookRepository,
    refresh: Boolean,
): Pair<CookbookConfig, Result<CookbookRepository.SummaryResult>> {
    // Failures are captured rather than thrown, so the entry below is still marked done; a
    // cancellation still stops the caller.
    val result = runCatching {
        repository.summaries(config.id, refresh) { received, total ->
            progressMap[config.id] = CookbookRepository.LoadProgress(config, received, total)
            report()
        }
    }.onFailure { if (it is CancellationException) throw it }
    // Keeps the last reported counts. If no progress was ever reported, it starts from a fresh
    // entry for this config.
    progressMap[config.id] = (progressMap[config.id] ?: CookbookRepository.LoadProgress(config)).copy(done = true)
    report()
    return config to result
}
