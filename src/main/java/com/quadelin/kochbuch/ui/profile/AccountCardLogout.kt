/*
 * A () -> Unit callback that forwards each call to ProfileViewModel.logout.
 */
package com.quadelin.kochbuch.ui.profile

internal class AccountCardLogout(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.logout()
    }
}
