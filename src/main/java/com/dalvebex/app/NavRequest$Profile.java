/*
 * Value object asking for the Profile screen of one user, identified only by a numeric id. Two
 * requests are equal exactly when their ids match, and the hash follows the id, so they work as
 * map keys or deduplicated events.
 */
package com.dalvebex.app;

/**
 * Request to open the Profile screen for [userId].
 */
public final class NavRequest$Profile implements NavRequest {
    public final long userId;
    
    public NavRequest$Profile(long userId) {
        this.userId = userId;
    }
    
    @java.lang.Override()
    public final boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NavRequest$Profile)) {
            return false;
        }
        NavRequest$Profile profile = (NavRequest$Profile) other;
        // The id is the only field, so comparing it alone fully decides equality.
        return userId == profile.userId;
    }
    
    @java.lang.Override()
    public final int hashCode() {
        // Long.hashCode folds the 64-bit id into an int, so the hash stays consistent with equals.
        return Long.hashCode(userId);
    }
    
    @org.jetbrains.annotations.NotNull()
    @java.lang.Override()
    public final java.lang.String toString() {
        return "Profile(userId=" + userId + ")";
    }
}
