/*
 * Adds a fixed client header to every outgoing request, proceeds, and calls
 * AppUpdates.onUpgradeRequired on a 426 status; the response is returned unchanged either way.
 */
package com.dalvebex.app.data.network

import com.dalvebex.app.data.update.AppUpdates
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps every request with this build's client tag and tells [AppUpdates] when the server rejects
 * the build as too old.
 */
class VersionInterceptor : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    // header() replaces any existing value under that name.
    val request =
      chain.request().newBuilder()
        .header("X-Nearby-Client", "android/32")
        .build()
    val response = chain.proceed(request)

    // 426 Upgrade Required: this build is no longer accepted by the server.
    if (response.code == 426) {
      AppUpdates.onUpgradeRequired()
    }
    return response
  }
}
