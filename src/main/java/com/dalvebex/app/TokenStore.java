/*
 * The signed-in session, kept in EncryptedSharedPreferences: the user id, the access and refresh
 * tokens, and the install's local secret that lets the same account sign in again anonymously.
 * The same preferences hold the account settings other code reads (stealth_mode, bound_email).
 * It is a Java class so Kotlin callers can use both the property and the getter form.
 */
package com.dalvebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/** Stores and reads the session of this install. */
public class TokenStore {
    private static final String TAG = "TokenStore";
    private final SharedPreferences prefs;

    public TokenStore(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            prefs = EncryptedSharedPreferences.create(
                    context,
                    "nearby_session",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("session storage unavailable", e);
        }
    }

    /** The encrypted preferences behind the session. */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** The current access token, or null when signed out. */
    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    /** Replaces the access token, keeping the refresh token. */
    public void setAccessToken(String token) {
        prefs.edit().putString("access_token", token).apply();
    }

    /** The account id of this install, or null before the first sign-in. */
    public Long getUserId() {
        return prefs.contains("user_id") ? prefs.getLong("user_id", 0L) : null;
    }

    /** Stores a complete session as sign-in returns it. */
    public void saveSession(long userId, String accessToken, String refreshToken) {
        prefs.edit()
                .putLong("user_id", userId)
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .apply();
    }

    /** The random secret that proves this install owns its account, made on first use. */
    public synchronized String getOrCreateLocalSecret() {
        String secret = prefs.getString("local_secret", null);
        if (secret == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString("local_secret", secret).apply();
        }
        return secret;
    }

    /** True while an access token is stored. */
    public boolean hasSession() {
        return getAccessToken() != null;
    }

    /** Drops the tokens; the user id and local secret stay so the account can sign in again. */
    public void clear() {
        prefs.edit().remove("access_token").remove("refresh_token").apply();
    }

    /** Records that the server ended the session. */
    public void signalLogout() {
        Log.i(TAG, "session ended by the server");
    }
}
