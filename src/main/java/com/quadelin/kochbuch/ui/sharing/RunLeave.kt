/*
 * Calls the given suspend leave action once, without catching failures.
 */
package com.quadelin.kochbuch.ui.sharing

internal suspend fun runLeave(leave: suspend () -> Unit) {
    leave()
}
