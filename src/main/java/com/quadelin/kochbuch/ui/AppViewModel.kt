/*
 * Gives composables ViewModels built from the app-wide AppContainer, which is taken from the
 * application context cast to KochbuchApplication; appContainer returns that container directly.
 */
package com.quadelin.kochbuch.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.quadelin.kochbuch.AppContainer
import com.quadelin.kochbuch.KochbuchApplication

/**
 * Resolves [VM] from the current ViewModelStoreOwner and builds it from the app's [AppContainer].
 */
@Composable
inline fun <reified VM : ViewModel> appViewModel(
    key: String? = null,
    noinline create: (AppContainer) -> VM,
): VM {
    // The cast throws ClassCastException if the application class is not KochbuchApplication.
    val container = (LocalContext.current.applicationContext as KochbuchApplication).container
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // create runs only when the owner's store has no VM for this key, so a lambda passed on a
    // later recomposition is ignored in favour of the stored instance.
    val factory = InitializerViewModelFactoryBuilder()
        .apply { addInitializer(VM::class) { create(container) } }
        .build()
    // key keeps several instances of one VM class apart within the same owner; null uses the
    // default key.
    return viewModel(viewModelStoreOwner = owner, key = key, factory = factory)
}

@Composable
fun appContainer(): AppContainer =
    (LocalContext.current.applicationContext as KochbuchApplication).container
