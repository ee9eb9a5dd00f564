/*
 * Deletes the repository's cache file for each given id, one after another.
 */
package com.quadelin.kochbuch.data

internal class DeleteCachedFiles(
    private val ids: List<String>,
    private val repository: CookbookRepository,
) {
    suspend operator fun invoke() {
        ids.forEach { repository.cacheFile(it).delete() }
    }
}
