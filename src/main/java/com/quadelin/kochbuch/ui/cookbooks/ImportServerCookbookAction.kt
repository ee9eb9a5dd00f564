/*
 * Binds a server cookbook to an import callback that takes any CookbookConfig, and passes the
 * stored server cookbook on each invoke.
 */
package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class ImportServerCookbookAction(
    private val book: CookbookConfig.Server,
    private val onImportFile: (CookbookConfig) -> Unit
) : () -> Unit {
    override fun invoke() {
        onImportFile(book)
    }
}
