/*
 * Holds the arguments of one of two composable calls so Compose can replay that call later. The
 * classId set by the constructor picks the call: 0 redraws QrCodeKt.FriendshipButton from a label
 * string, a boolean and the profile actions, and 1 redraws Trace.TextFieldSelectionHandle from a
 * boolean, a text direction and a selection manager. The Object fields hold different types
 * depending on classId, so each constructor must fill them the way its matching invoke branch
 * casts them.
 */
package com.dalvebex.app.ui.profile;

import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.text.style.ResolvedTextDirection;
import androidx.tracing.Trace;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PeerProfileInteraction implements Function2 {
    public final byte classId;
    public final Object first;
    public final boolean flag;
    public final Object second;
    public final int changed;

    /**
     * Constructor for classId 0: first holds the string and second holds the actions, which is
     * what the casts in case 0 expect.
     */
    public PeerProfileInteraction(String friendship, boolean isActing, PeerProfileActions actions, int changed) {
        this.classId = 0;
        this.first = friendship;
        this.flag = isActing;
        this.second = actions;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int i = this.classId;
        Unit unit = Unit.INSTANCE;
        int changed = this.changed;
        Object second = this.second;
        boolean flag = this.flag;
        Object first = this.first;
        switch (i) {
            case 0: {
                String friendship = (String) first;
                PeerProfileActions peerProfileActions = (PeerProfileActions) second;
                GapComposer gapComposer = (GapComposer) composerArg;
                ((Integer) changedArg).intValue();
                // ORing 1 into the saved flags sets the lowest bit before conversion, so a saved 6
                // is passed on as 7.
                QrCodeKt.FriendshipButton(friendship, flag, peerProfileActions, gapComposer, Updater.updateChangedFlags(changed | 1));
                return unit;
            }
            default: {
                ResolvedTextDirection resolvedTextDirection = (ResolvedTextDirection) first;
                TextFieldSelectionManager textFieldSelectionManager = (TextFieldSelectionManager) second;
                GapComposer gapComposer = (GapComposer) composerArg;
                ((Integer) changedArg).intValue();
                Trace.TextFieldSelectionHandle(flag, resolvedTextDirection, textFieldSelectionManager, gapComposer, Updater.updateChangedFlags(changed | 1));
                return unit;
            }
        }
    }

    /**
     * Constructor for classId 1. The default branch of invoke casts first back to a direction and
     * second back to a selection manager.
     */
    public PeerProfileInteraction(boolean isStartHandle, ResolvedTextDirection resolvedTextDirection, TextFieldSelectionManager textFieldSelectionManager, int changed) {
        this.classId = 1;
        this.flag = isStartHandle;
        this.first = resolvedTextDirection;
        this.second = textFieldSelectionManager;
        this.changed = changed;
    }
}
