/*
 * Body of v1/auth/integrity-check: the challenge nonce the attestation was bound to, and the
 * integrity token or the note saying why there is none.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class IntegrityCheckRequest(
    val challengeToken: String,
    val integrityToken: String? = null,
    val note: String? = null,
)
