/*
 * Passes the member's user id and the role string to setRole, unchanged.
 */
package com.quadelin.kochbuch.ui.sharing

import com.quadelin.kochbuch.data.account.MemberDto

internal suspend fun setRoleFor(
    setRole: suspend (String, String) -> Unit,
    member: MemberDto,
    role: String,
) {
    setRole(member.user.id, role)
}
