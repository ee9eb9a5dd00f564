package com.quadelin.kochbuch.ui.cookbooks

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(p1: Any?): Any? = null
}
