/*
 * Holds ciphertext bytes together with the Signal message type they were produced as.
 */
package com.dalvebex.app.data.signal

data class EncryptedEnvelope(
  val messageType: NearbyMessageType,
  val ciphertext: ByteArray,
)
