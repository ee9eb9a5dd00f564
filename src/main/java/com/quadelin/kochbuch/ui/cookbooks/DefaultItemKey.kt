package com.quadelin.kochbuch.ui.cookbooks

private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(p1: Any?): Any? = null
}
