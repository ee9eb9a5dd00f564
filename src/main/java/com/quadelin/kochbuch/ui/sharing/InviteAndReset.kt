/*
 * Sends the invite, then clears the not-found email and query and shows the invited text; if
 * invite throws, no state changes.
 */
package com.quadelin.kochbuch.ui.sharing

import androidx.compose.runtime.MutableState

internal suspend fun inviteAndReset(
    invite: suspend (String) -> Unit,
    target: String,
    invitedText: String,
    notFoundEmailState: MutableState<String?>,
    queryState: MutableState<String>,
    infoState: MutableState<String?>,
) {
    invite(target)
    notFoundEmailState.value = null
    queryState.value = ""
    infoState.value = invitedText
}
