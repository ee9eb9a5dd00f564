/*
 * Calls unshare with the member's user id, not the member itself.
 */
package com.quadelin.kochbuch.ui.sharing

import com.quadelin.kochbuch.data.account.MemberDto

internal suspend fun unshareMember(
    unshare: suspend (String) -> Unit,
    member: MemberDto,
) {
    unshare(member.user.id)
}
