/*
 * LinkedHashMap consults removeEldestEntry after every insertion, so the map holds at most 500
 * keys.
 */
package com.dalvebex.app.data.call

// Insertion-ordered map of processed signal ids that drops the oldest entry beyond 500.
internal class SeenSignalsMap : LinkedHashMap<String, Unit>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>): Boolean =
        size > 500
}
