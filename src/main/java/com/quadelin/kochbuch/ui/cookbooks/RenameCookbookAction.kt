/*
 * Invoking writes the bound cookbook into a shared Compose MutableState and overwrites any earlier
 * value; nothing here resets it to null.
 */
package com.quadelin.kochbuch.ui.cookbooks

import androidx.compose.runtime.MutableState

import com.quadelin.kochbuch.data.model.CookbookConfig

internal class RenameCookbookAction(
    private val book: CookbookConfig,
    private val renaming: MutableState<CookbookConfig?>
) : () -> Unit {
    override fun invoke() {
        renaming.value = book
    }
}
