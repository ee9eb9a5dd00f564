/*
 * A suspend share action that does nothing and returns immediately.
 */
package com.quadelin.kochbuch.ui.sharing

internal suspend fun noOpShareAction() {
    return
}
