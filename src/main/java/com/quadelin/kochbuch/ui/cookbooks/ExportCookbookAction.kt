/*
 * Binds one cookbook to an export callback, so invoking this no-argument action passes that
 * cookbook on.
 */
package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class ExportCookbookAction(
    private val book: CookbookConfig,
    private val onExport: (CookbookConfig) -> Unit
) : () -> Unit {
    override fun invoke() {
        onExport(book)
    }
}
