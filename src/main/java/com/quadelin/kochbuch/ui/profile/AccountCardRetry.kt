/*
 * A () -> Unit callback that forwards each call to ProfileViewModel.retry.
 */
package com.quadelin.kochbuch.ui.profile

internal class AccountCardRetry(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.retry()
    }
}
