package com.quadelin.kochbuch.ui.cookbooks

/**
 * A no-op int callback.
 */
internal object NoOpIntAction : (Int) -> Unit {
    /**
     * Ignores the step, so invoking this has no effect.
     */
    override fun invoke(delta: Int) = Unit
}
