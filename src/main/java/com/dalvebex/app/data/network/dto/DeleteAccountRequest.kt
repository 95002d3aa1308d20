/*
 * Serializable body holding a single confirm string for account deletion.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(val confirm: String)
