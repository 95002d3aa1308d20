package com.dalvebex.app;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lightweight cross-tab navigation requests.
 */
public interface NavRequest {
    /*
     * Value object naming the peer whose chat thread should open, with equality based on both the peer
     * id and the nickname. Because of that, two requests for the same peer with different nicknames
     * count as distinct requests.
     */
    /**
     * Request to open the chat thread with [peerUserId].
     */
    final class Chat implements NavRequest {
        public final long peerUserId;
        public final String nickname;
        
        public Chat(long peerUserId, String nickname) {
            this.peerUserId = peerUserId;
            this.nickname = nickname;
        }
        
        @Override
        public final boolean equals(@Nullable Object other) {
            // A match on the same reference is returned at once. Otherwise both fields must match,
            // with the id compared as a primitive and the nickname by string content.
            if (this == other) {
                return true;
            }
            if (!(other instanceof Chat)) {
                return false;
            }
            Chat chat = (Chat) other;
            return peerUserId == chat.peerUserId && nickname.equals(chat.nickname);
        }
        
        @Override
        public final int hashCode() {
            // Mixes the id hash with the nickname hash, so equal requests always hash alike. For
            // example, id 5 with nickname hash h gives 5 * 31 + h = 155 + h.
            return Long.hashCode(peerUserId) * 31 + nickname.hashCode();
        }
        
        @NotNull
        @Override
        public final String toString() {
            return "Chat(peerUserId=" + peerUserId + ", nickname=" + nickname + ")";
        }
    }

    /*
     * Value object asking for the Profile screen of one user, identified only by a numeric id. Two
     * requests are equal exactly when their ids match, and the hash follows the id, so they work as
     * map keys or deduplicated events.
     */
    /**
     * Request to open the Profile screen for [userId].
     */
    final class Profile implements NavRequest {
        public final long userId;
        
        public Profile(long userId) {
            this.userId = userId;
        }
        
        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Profile)) {
                return false;
            }
            Profile profile = (Profile) other;
            // The id is the only field, so comparing it alone fully decides equality.
            return userId == profile.userId;
        }
        
        @Override
        public final int hashCode() {
            // Long.hashCode folds the 64-bit id into an int, so the hash stays consistent with equals.
            return Long.hashCode(userId);
        }
        
        @NotNull
        @Override
        public final String toString() {
            return "Profile(userId=" + userId + ")";
        }
    }
}
