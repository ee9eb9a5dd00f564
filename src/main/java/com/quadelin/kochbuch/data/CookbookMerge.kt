package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.account.Session
import com.quadelin.kochbuch.data.model.CookbookConfig

/**
 * Combines the local configs with the server-fetched entries while a session exists.
 * Iteration order of `local` is preserved; server entries append at the end.
 */
internal class CookbookMerge {
    /**
     * Without a session, server entries are dropped even when non-empty; duplicates are kept.
     */
    operator fun invoke(
        local: List<CookbookConfig>,
        server: List<CookbookConfig.Server>,
        currentUser: Session?,
    ): List<CookbookConfig> = if (currentUser != null) local + server else local
}
