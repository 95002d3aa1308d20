package com.dalvebex.app

/**
 * A chat with a peer, identified by user id and nickname.
 */
data class OpenChat(val peerUserId: Long, val nickname: String)
