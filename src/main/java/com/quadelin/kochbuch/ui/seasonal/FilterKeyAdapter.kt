/*
 * Maps an index to the key function's result for items[index].
 */
package com.quadelin.kochbuch.ui.seasonal

internal class FilterKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
