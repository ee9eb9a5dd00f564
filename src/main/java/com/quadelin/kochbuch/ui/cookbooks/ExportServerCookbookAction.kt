/*
 * Binds a server cookbook to an export callback that accepts any CookbookConfig, and passes the
 * stored cookbook on each invoke.
 */
package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class ExportServerCookbookAction(
    private val book: CookbookConfig.Server,
    private val onExport: (CookbookConfig) -> Unit
) : () -> Unit {
    override fun invoke() {
        onExport(book)
    }
}
