/*
 * Enumerates the reasons a call can end, plus NONE for a call still running. The constants cover
 * caller-side, callee-side and failure endings. The enum is package-private, and an entries list
 * is built once from values() when the class initialises.
 */
package com.dalvebex.app.data.call;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Why a call ended.
 */
enum Outcome {
    /** Both sides engaged + media flowed; either side hung up cleanly. */
    COMPLETED,
    /** Caller cancelled before either side accepted. */
    CANCELLED,
    /** Callee didn't answer within the ring timeout. */
    NO_ANSWER,
    /** Callee explicitly declined. */
    DECLINED,
    /** Callee was already on a different call. */
    BUSY,
    /** Callee side saw the call but it timed out / we didn't tap. */
    MISSED,
    /** Callee rejected for any other reason. */
    REJECTED,
    /** Network / signaling failure during setup. */
    FAILED,
    /** Call hasn't ended yet — UI should not show a summary. */
    NONE;

    /**
     * Built once from values(), so getEntries never allocates a fresh array per call.
     */
    private static final EnumEntries<Outcome> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Outcome> getEntries() {
        return ENTRIES;
    }
}
