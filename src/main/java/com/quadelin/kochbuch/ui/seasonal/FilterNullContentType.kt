/*
 * Returns a null content type for every item it gets.
 */
package com.quadelin.kochbuch.ui.seasonal

internal object FilterNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
