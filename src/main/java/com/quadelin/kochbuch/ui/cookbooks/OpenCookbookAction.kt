/*
 * Binds a cookbook to an open callback; invoking passes only the cookbook's id string, not the
 * whole config.
 */
package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class OpenCookbookAction(
    private val book: CookbookConfig,
    private val onOpenCookbook: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenCookbook(book.id)
    }
}
