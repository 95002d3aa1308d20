/*
 * Refresh trigger for a NearbyViewModel as a no-argument callback: id 0 calls refresh(true), every
 * other id calls refresh(false).
 */
package com.dalvebex.app

import com.dalvebex.app.ui.nearby.NearbyViewModel

class MainActivityRefreshAction(
    @JvmField val nearby: NearbyViewModel,
    @JvmField val id: Byte
) : Function0<Unit> {

    override fun invoke() {
        when (id.toInt()) {
            0 -> nearby.refresh(true)
            else -> nearby.refresh(false)
        }
    }
}
