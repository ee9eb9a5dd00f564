package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class MoveCookbookAction(
    private val book: CookbookConfig,
    private val vm: CookbooksViewModel
) : (Int) -> Unit {
    /**
     * Moves by id rather than by captured position; the caller supplies the target index.
     */
    override fun invoke(newIndex: Int) {
        vm.move(book.id, newIndex)
    }
}
