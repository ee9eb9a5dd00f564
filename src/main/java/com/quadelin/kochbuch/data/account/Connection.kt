/*
 * Four fixed connection states; UNKNOWN is declared first, so its ordinal is zero.
 */
package com.quadelin.kochbuch.data.account

enum class Connection {
    UNKNOWN,
    ONLINE,
    OFFLINE,
    EXPIRED,
}
