package com.quadelin.kochbuch.ui.sharing

/**
 * Completes at once without suspending.
 */
private suspend fun noOpShareAction() {
    return
}
