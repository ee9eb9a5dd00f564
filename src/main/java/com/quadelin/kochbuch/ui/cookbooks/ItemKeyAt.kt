/*
 * Maps an index to a key by applying the key function to items[index].
 */
package com.quadelin.kochbuch.ui.cookbooks

internal class ItemKeyAt(
    private val items: List<Any?>,
    private val key: (Any?) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
