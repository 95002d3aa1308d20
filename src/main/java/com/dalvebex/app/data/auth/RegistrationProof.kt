package com.dalvebex.app.data.auth

/** Proof bundle sent along with device registration. */
data class RegistrationProof(
    val challenge: String,
    val integrityToken: String?,
    val pow: String?,
    /** Why [integrityToken] is missing, if it is. */
    val clientNote: String?,
)
