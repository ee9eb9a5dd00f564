/*
 * Models which name prompt is open: creating a list, or renaming or copying a given one.
 */
package com.quadelin.kochbuch.ui.shopping

import com.quadelin.kochbuch.data.shopping.ShoppingList

sealed interface NameDialog {
  data object Create : NameDialog

  data class Rename(val list: ShoppingList) : NameDialog

  data class Copy(val list: ShoppingList) : NameDialog
}
