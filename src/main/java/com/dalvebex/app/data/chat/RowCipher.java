/*
 * Holds one SecureRandom created at class load and shared by all callers.
 */
package com.dalvebex.app.data.chat;

import java.security.SecureRandom;

/**
 * Shared [SecureRandom] for the chat row cipher.
 */
public abstract class RowCipher {
    public static final SecureRandom random = new SecureRandom();
}
