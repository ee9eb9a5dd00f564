/*
 * Turns a per-item content-type function into a per-index one by reading items[index].
 */
package com.quadelin.kochbuch.ui.seasonal

internal class CategoryContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
