package com.quadelin.kochbuch.ui.cookbooks

/**
 * A no-op int callback.
 */
internal object NoOpIntAction : (Int) -> Unit {
    /**
     * Ignores the index, so invoking this has no effect.
     */
    override fun invoke(p1: Int) = Unit
}
