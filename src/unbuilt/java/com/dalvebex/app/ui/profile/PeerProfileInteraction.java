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
    public final Object $action;
    public final boolean $state;
    public final Object $textFieldValue;
    public final int $$changed;

    /**
     * Constructor for classId 0: $action holds the string and $textFieldValue holds the actions,
     * which is what the casts in case 0 expect.
     */
    public PeerProfileInteraction(String str, boolean z, PeerProfileActions peerProfileActions, int i) {
        this.classId = 0;
        this.$action = str;
        this.$state = z;
        this.$textFieldValue = peerProfileActions;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int i = this.classId;
        Unit unit = Unit.INSTANCE;
        int changed = this.$$changed;
        Object target = this.$textFieldValue;
        boolean z = this.$state;
        Object action = this.$action;
        switch (i) {
            case 0: {
                String str = (String) action;
                PeerProfileActions peerProfileActions = (PeerProfileActions) target;
                GapComposer gapComposer = (GapComposer) composerArg;
                ((Integer) changedArg).intValue();
                // ORing 1 into the saved flags sets the lowest bit before conversion, so a saved 6
                // is passed on as 7.
                QrCodeKt.FriendshipButton(str, z, peerProfileActions, gapComposer, Updater.updateChangedFlags(changed | 1));
                return unit;
            }
            default: {
                ResolvedTextDirection resolvedTextDirection = (ResolvedTextDirection) action;
                TextFieldSelectionManager textFieldSelectionManager = (TextFieldSelectionManager) target;
                GapComposer gapComposer = (GapComposer) composerArg;
                ((Integer) changedArg).intValue();
                Trace.TextFieldSelectionHandle(z, resolvedTextDirection, textFieldSelectionManager, gapComposer, Updater.updateChangedFlags(changed | 1));
                return unit;
            }
        }
    }

    /**
     * Constructor for classId 1. The default branch of invoke casts $action back to a direction
     * and $textFieldValue back to a selection manager.
     */
    public PeerProfileInteraction(boolean z, ResolvedTextDirection resolvedTextDirection, TextFieldSelectionManager textFieldSelectionManager, int i) {
        this.classId = 1;
        this.$state = z;
        this.$action = resolvedTextDirection;
        this.$textFieldValue = textFieldSelectionManager;
        this.$$changed = i;
    }
}
