/*
 * Sorts users whose friendStatus is exactly "friend" before all others, since false orders before
 * true.
 */
package com.quadelin.kochbuch.ui.sharing

import com.quadelin.kochbuch.data.account.UserSearchDto

internal class FriendStatusComparator : Comparator<UserSearchDto> {
    override fun compare(a: UserSearchDto, b: UserSearchDto): Int =
        compareValues(a.friendStatus != "friend", b.friendStatus != "friend")
}
