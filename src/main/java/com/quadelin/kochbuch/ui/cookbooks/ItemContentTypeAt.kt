/*
 * Turns an item-based content-type function into an index-based one by applying it to
 * items[index], so an index outside the list throws.
 */
package com.quadelin.kochbuch.ui.cookbooks

internal class ItemContentTypeAt(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
