/*
 * The attachment cipher's result type. Its nested Encrypted holds an attachment's content key and
 * ciphertext together as one result. Equality and hashing look at array contents rather than
 * references, so two results holding the same bytes compare equal. The constructor keeps the
 * caller's arrays as given, so later changes to those arrays show through this object.
 */
package com.dalvebex.app.data.chat;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Holder of the attachment encryption result. */
public final class AttachmentCrypto {
    private AttachmentCrypto() {
    }

    /**
     * Result of encrypting an attachment: the content [key] and the
     * [ciphertext].
     */
    public static final class Encrypted {
        public final byte[] key;
        public final byte[] ciphertext;
    
        public Encrypted(@NotNull byte[] key, @NotNull byte[] ciphertext) {
            // Both references are stored directly, with no defensive copy.
            this.key = key;
            this.ciphertext = ciphertext;
        }
    
        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Encrypted)) {
                return false;
            }
            Encrypted encrypted = (Encrypted) other;
            // Arrays.equals compares byte by byte, whereas == on the fields would only compare
            // references.
            return Arrays.equals(key, encrypted.key) && Arrays.equals(ciphertext, encrypted.ciphertext);
        }
    
        @Override
        public final int hashCode() {
            // Content-based hashes keep hashCode consistent with the content-based equals.
            return Arrays.hashCode(key) * 31 + Arrays.hashCode(ciphertext);
        }
    
        @NotNull
        @Override
        public final String toString() {
            return "Encrypted(key=" + Arrays.toString(key) + ", ciphertext=" + Arrays.toString(ciphertext) + ")";
        }
    }
}
