/*
 * Invoking writes the bound server cookbook into a MutableState typed for any CookbookConfig and
 * overwrites any earlier value; nothing here resets it.
 */
package com.quadelin.kochbuch.ui.cookbooks

import androidx.compose.runtime.MutableState

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class RemoveServerCookbookAction(
    private val book: CookbookConfig.Server,
    private val removing: MutableState<CookbookConfig?>
) : () -> Unit {
    override fun invoke() {
        removing.value = book
    }
}
