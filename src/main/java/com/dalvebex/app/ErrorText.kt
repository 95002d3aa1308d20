/*
 * Turns a failure into the message shown to the user: an HTTP status found in the caller's map
 * gives that string; otherwise 429 is "too many requests", an I/O failure is a network error,
 * and anything else is a general failure.
 */
package com.dalvebex.app

import android.content.Context
import java.io.IOException
import net.nearbyapp.R
import retrofit2.HttpException

/** The user-facing text for [e], with [errors] mapping HTTP status codes to string resources. */
fun errorText(context: Context, e: Throwable, errors: Map<Int, Int>): String {
    val code = (e as? HttpException)?.code()
    val res = when {
        code != null && code in errors -> errors.getValue(code)
        code == 429 -> R.string.error_too_many
        e is IOException -> R.string.error_network
        else -> R.string.error_generic
    }
    return context.getString(res)
}

/** [errorText] with the application as the context. */
fun NearbyApplication.errorText(e: Throwable, errors: Map<Int, Int>): String =
    errorText(this, e, errors)
