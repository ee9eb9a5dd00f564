package com.quadelin.kochbuch.ui.cookbooks

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelLoginReference(
    viewModel: AddCookbookViewModel
) : FunctionReferenceImpl(0, viewModel, AddCookbookViewModel::class.java, "cancelLogin", "cancelLogin()V", 0),
    () -> Any? {

    /**
     * Calls cancelLogin on the bound view model passed as receiver.
     */
    override fun invoke() = (receiver as AddCookbookViewModel).cancelLogin()
}
