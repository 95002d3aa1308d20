/*
 * Wraps a peer profile state, its actions and a content lambda so Compose can call them back as a
 * two-argument function when it recomposes. invoke takes the composer from its first argument and
 * does not use the changed-flags value. It then redraws the screen through
 * QrCodeKt.PeerProfileScreen with the three stored objects.
 */
package com.dalvebex.app.ui.profile;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Recomposition callback that renders PeerProfileScreen again. */
public final class PeerProfileScreenContent implements Function2 {
    public final byte classId;

    public final PeerProfileUiState state;

    public final PeerProfileActions actions;

    public final Function2 content;

    /**
     * The updateChangedFlags argument is not stored, so the state, actions, content lambda and
     * classId are all that construction keeps.
     */
    public PeerProfileScreenContent(PeerProfileUiState state, PeerProfileActions actions, Function2 content, int updateChangedFlags, byte classId) {
        this.classId = classId;
        this.state = state;
        this.actions = actions;
        this.content = content;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int i = this.classId;
        Unit unit = Unit.INSTANCE;
        Function2 function2 = this.content;
        PeerProfileActions peerProfileActions = this.actions;
        PeerProfileUiState peerProfileUiState = this.state;
        GapComposer gapComposer = (GapComposer) composerArg;
        ((Integer) changedArg).intValue();
        // Every classId value takes the same path, so the result never depends on which byte the
        // constructor got. Each call passes a fixed 385 through Updater.updateChangedFlags.
        switch (i) {
            case 0:
                QrCodeKt.PeerProfileScreen(peerProfileUiState, peerProfileActions, function2, gapComposer, Updater.updateChangedFlags(385));
                return unit;
            case 1:
                QrCodeKt.PeerProfileScreen(peerProfileUiState, peerProfileActions, function2, gapComposer, Updater.updateChangedFlags(385));
                return unit;
            default:
                QrCodeKt.PeerProfileScreen(peerProfileUiState, peerProfileActions, function2, gapComposer, Updater.updateChangedFlags(385));
                return unit;
        }
    }
}
