/*
 * Value object naming the peer whose chat thread should open, with equality based on both the peer
 * id and the nickname. Because of that, two requests for the same peer with different nicknames
 * count as distinct requests.
 */
package com.dalvebex.app;

/**
 * Request to open the chat thread with [peerUserId].
 */
public final class NavRequest$Chat implements NavRequest {
    public final long peerUserId;
    public final String nickname;
    
    public NavRequest$Chat(long peerUserId, String nickname) {
        this.peerUserId = peerUserId;
        this.nickname = nickname;
    }
    
    @java.lang.Override()
    public final boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        // A match on the same reference is returned at once. Otherwise both fields must match,
        // with the id compared as a primitive and the nickname by string content.
        if (this == other) {
            return true;
        }
        if (!(other instanceof NavRequest$Chat)) {
            return false;
        }
        NavRequest$Chat chat = (NavRequest$Chat) other;
        return peerUserId == chat.peerUserId && nickname.equals(chat.nickname);
    }
    
    @java.lang.Override()
    public final int hashCode() {
        // Mixes the id hash with the nickname hash, so equal requests always hash alike. For
        // example, id 5 with nickname hash h gives 5 * 31 + h = 155 + h.
        return Long.hashCode(peerUserId) * 31 + nickname.hashCode();
    }
    
    @org.jetbrains.annotations.NotNull()
    @java.lang.Override()
    public final java.lang.String toString() {
        return "Chat(peerUserId=" + peerUserId + ", nickname=" + nickname + ")";
    }
}
