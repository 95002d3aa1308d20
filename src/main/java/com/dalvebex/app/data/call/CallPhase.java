/*
 * Enumerates the phases one call passes through on this device, from IDLE to the terminal ENDED.
 * The entries list is built once from values() and shared by every getEntries caller.
 */
package com.dalvebex.app.data.call;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Lifecycle phase of one call as seen by this device.
 */
public enum CallPhase {
    /** No active call. */
    IDLE,
    /** I sent an Offer; waiting for the peer to accept. */
    OUTGOING,
    /** Peer sent an Offer; awaiting my accept/decline. */
    INCOMING,
    /** Accept exchanged; ICE still gathering candidates. */
    CONNECTING,
    /** ICE connected; media flowing. */
    CONNECTED,
    /** Call has ended (terminal). [Outcome] explains why. */
    ENDED;

    private static final EnumEntries<CallPhase> ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Returns the same cached list on every call, in declaration order.
     */
    public static EnumEntries<CallPhase> getEntries() {
        return ENTRIES;
    }
}
