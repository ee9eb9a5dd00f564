/*
 * Binds a server cookbook to an open callback, which receives just that cookbook's id string on
 * each invoke.
 */
package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class OpenServerCookbookAction(
    private val book: CookbookConfig.Server,
    private val onOpenCookbook: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenCookbook(book.id)
    }
}
