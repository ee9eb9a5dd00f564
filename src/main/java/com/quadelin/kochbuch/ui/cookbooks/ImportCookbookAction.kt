/*
 * Binds one cookbook to an import callback, so invoking this no-argument action passes that
 * cookbook to it.
 */
package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class ImportCookbookAction(
    private val book: CookbookConfig,
    private val onImportFile: (CookbookConfig) -> Unit
) : () -> Unit {
    override fun invoke() {
        onImportFile(book)
    }
}
