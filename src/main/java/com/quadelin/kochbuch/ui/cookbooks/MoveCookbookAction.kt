package com.quadelin.kochbuch.ui.cookbooks

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class MoveCookbookAction(
    private val book: CookbookConfig,
    private val vm: CookbooksViewModel
) : (Int) -> Unit {
    /**
     * Moves by id rather than by captured position; the caller supplies the step, -1 up or 1 down.
     */
    override fun invoke(delta: Int) {
        vm.move(book.id, delta)
    }
}
