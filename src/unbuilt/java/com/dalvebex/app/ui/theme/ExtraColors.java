/*
 * Holds the theme's extra colors (two chat bubble colors, a presence dot color and an avatar
 * palette list) as a value with field-by-field equality. The three colors are stored as packed
 * long values and printed through Color.toString_impl. The palette is compared, hashed and printed
 * by the list's own methods.
 */
package com.dalvebex.app.ui.theme;

import androidx.collection.ObjectListKt$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

import com.android.tools.r8.RecordTag;

import java.util.List;

import kotlin.ULong;

/**
 * App-specific color tokens: chat bubble colors, the online presence dot
 * and the avatar palette.
 */
public final class ExtraColors {
    public final long outgoingBubble;
    public final long incomingBubble;
    public final long onlineDot;
    public final List avatarPalette;

    public ExtraColors(long outgoingBubble, long incomingBubble, long onlineDot, List avatarPalette) {
        this.outgoingBubble = outgoingBubble;
        this.incomingBubble = incomingBubble;
        this.onlineDot = onlineDot;
        this.avatarPalette = avatarPalette;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExtraColors)) {
            return false;
        }
        ExtraColors extraColors = (ExtraColors) obj;
        // Two instances are equal only when all three color longs match exactly and the palette
        // lists are equal element by element.
        return ULong.equals_impl0(this.outgoingBubble, extraColors.outgoingBubble) && ULong.equals_impl0(this.incomingBubble, extraColors.incomingBubble) && ULong.equals_impl0(this.onlineDot, extraColors.onlineDot) && this.avatarPalette.equals(extraColors.avatarPalette);
    }

    @Override
    public final int hashCode() {
        // The hash starts from outgoingBubble's hash times 31, folds in incomingBubble and then
        // onlineDot with multiplier 31, and adds the palette hash last, which keeps it consistent
        // with equals.
        return this.avatarPalette.hashCode() + ObjectListKt$$ExternalSyntheticOutline0.m(this.onlineDot, ObjectListKt$$ExternalSyntheticOutline0.m(this.incomingBubble, Long.hashCode(this.outgoingBubble) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        String outgoing = Color.toString_impl(this.outgoingBubble);
        String incoming = Color.toString_impl(this.incomingBubble);
        return RecordTag.m("ExtraColors(outgoingBubble=", outgoing, ", incomingBubble=", incoming, ", onlineDot=") + Color.toString_impl(this.onlineDot) + ", avatarPalette=" + this.avatarPalette + ")";
    }
}
