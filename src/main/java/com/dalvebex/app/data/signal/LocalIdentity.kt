/*
 * Holds a libsignal identity key pair together with an integer registration id.
 */
package com.dalvebex.app.data.signal

import org.signal.libsignal.protocol.IdentityKeyPair

data class LocalIdentity(
  val keyPair: IdentityKeyPair,
  val registrationId: Int,
)
