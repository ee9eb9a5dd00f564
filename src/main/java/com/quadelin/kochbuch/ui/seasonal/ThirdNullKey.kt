/*
 * Returns a null key for every item it is given.
 */
package com.quadelin.kochbuch.ui.seasonal

internal object ThirdNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
