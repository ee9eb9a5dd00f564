/*
 * Invoking writes the bound cookbook into a shared Compose MutableState and overwrites any earlier
 * value; nothing here resets it to null.
 */
package com.quadelin.kochbuch.ui.cookbooks

import androidx.compose.runtime.MutableState

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class RemoveCookbookAction(
    private val book: CookbookConfig,
    private val removing: MutableState<CookbookConfig?>
) : () -> Unit {
    override fun invoke() {
        removing.value = book
    }
}
