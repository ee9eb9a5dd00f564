package com.quadelin.kochbuch.ui.sharing

import com.quadelin.kochbuch.data.account.MemberDto

private suspend fun unshareMember(
    unshare: suspend (String) -> Unit,
    member: MemberDto,
) {
    unshare(member.user.id)
}
