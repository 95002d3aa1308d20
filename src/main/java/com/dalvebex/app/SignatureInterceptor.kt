/*
 * Puts the stored access token on every request of the signed-in client as a Bearer
 * Authorization header; a request made while signed out goes without one.
 */
package com.dalvebex.app

import okhttp3.Interceptor
import okhttp3.Response

/** Authorizes the signed-in client's requests with the session's access token. */
class SignatureInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.accessToken ?: return chain.proceed(chain.request())
        return chain.proceed(
            chain.request().newBuilder().header("Authorization", "Bearer $token").build(),
        )
    }
}
