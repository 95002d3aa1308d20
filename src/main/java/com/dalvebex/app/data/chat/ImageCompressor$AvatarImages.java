/*
 * Holds two encoded avatar renditions. With no equals override, comparison is by reference, and
 * arrays are kept without copying.
 */
package com.dalvebex.app.data.chat;

/**
 * Two renditions of a picked avatar: [large] and a small [thumb].
 */
public final class ImageCompressor$AvatarImages {
    public final byte[] large;
    public final byte[] thumb;
    
    public ImageCompressor$AvatarImages(@org.jetbrains.annotations.NotNull()
    byte[] large, @org.jetbrains.annotations.NotNull()
    byte[] thumb) {
        this.large = large;
        this.thumb = thumb;
    }
}
