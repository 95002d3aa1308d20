/*
 * Records handled message ids in insertion order, evicting the oldest once more than 2000 exist.
 */
package com.dalvebex.app.data.chat

import java.util.LinkedHashMap

/** Ids of handled messages; keeps at most the 2000 newest. */
class HandledIdsMap : LinkedHashMap<Long, Unit>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Unit>?): Boolean = size > 2000
}
