package com.obmelix.android

/**
 * The account as electron_get_userinfo reports it; balanceText is the server's "money" as text.
 */
data class UltraQueryUserInfo(
    val userId: String,
    val username: String,
    val nickname: String,
    val balanceText: String,
    val avatarUrl: String
)
