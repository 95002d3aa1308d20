/*
 * Maps Signal message kinds to and from integer wire codes.
 */
package com.dalvebex.app.data.signal

/**
 * Signal message types with the integer ids used on the wire.
 */
enum class NearbyMessageType(val wireValue: Int) {
  PREKEY(1),
  WHISPER(2);

  /**
   * Lookup scans entries in order, so 2 yields WHISPER and 3 throws.
   */
  companion object {
    /** Throws [NoSuchElementException] if no type has the given wire value. */
    fun fromWireValue(value: Int): NearbyMessageType =
      entries.first { it.wireValue == value }
  }
}
