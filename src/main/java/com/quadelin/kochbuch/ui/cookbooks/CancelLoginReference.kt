package com.quadelin.kochbuch.ui.cookbooks

internal class CancelLoginReference(
    private val viewModel: AddCookbookViewModel
) : () -> Unit {

    /**
     * Calls cancelLogin on the bound view model.
     */
    override fun invoke() = viewModel.cancelLogin()
}
