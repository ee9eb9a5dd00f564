/*
 * Invoking writes the bound server cookbook into a MutableState that holds only server cookbooks
 * and overwrites any earlier value; nothing here resets it.
 */
package com.quadelin.kochbuch.ui.cookbooks

import androidx.compose.runtime.MutableState

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class ShareServerCookbookAction(
    private val book: CookbookConfig.Server,
    private val sharing: MutableState<CookbookConfig.Server?>
) : () -> Unit {
    override fun invoke() {
        sharing.value = book
    }
}
