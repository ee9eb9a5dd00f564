package com.quadelin.kochbuch.ui.actions

/**
 * Reusable dismiss callback that closes the dialog through the view model.
 */
private class AddToShoppingDialogDismiss(private val receiver: RecipeActionsViewModel) : Function0<Unit> {
  override fun invoke() = receiver.dismiss()
}
