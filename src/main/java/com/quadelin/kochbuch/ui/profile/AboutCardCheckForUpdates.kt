/*
 * A () -> Unit callback that forwards each call to ProfileViewModel.checkForUpdates.
 */
package com.quadelin.kochbuch.ui.profile

internal class AboutCardCheckForUpdates(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.checkForUpdates()
    }
}
