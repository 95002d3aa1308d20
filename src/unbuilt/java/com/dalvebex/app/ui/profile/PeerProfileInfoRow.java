/*
 * Captures the arguments of one info row (an icon, a label, a value and a click handler) so
 * Compose can call it again with a fresh composer. invoke hands them unchanged to
 * QrCodeKt.InfoRow, together with the stored variant byte and flags produced by
 * Updater.updateChangedFlags(1). Both classId branches make this same call.
 */
package com.dalvebex.app.ui.profile;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PeerProfileInfoRow implements Function2 {
    public final byte classId;
    public final ImageVector icon;
    public final String label;
    public final String value;
    public final Function0 onClick;
    public final byte variant;

    /**
     * The changed argument is not kept, because invoke always derives its own flags from the
     * constant 1.
     */
    public PeerProfileInfoRow(ImageVector icon, String label, String value, Function0 onClick, int changed, int variantFlags, byte classId) {
        this.classId = classId;
        this.icon = icon;
        this.label = label;
        this.value = value;
        this.onClick = onClick;
        // The cast keeps only the low eight bits of variantFlags, so 3 stays 3 but 257 is stored
        // as 1.
        this.variant = (byte) variantFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int i = this.classId;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0: {
                GapComposer gapComposer = (GapComposer) composerArg;
                ((Integer) changedArg).intValue();
                int updateChangedFlags = Updater.updateChangedFlags(1);
                QrCodeKt.InfoRow(this.icon, this.label, this.value, this.onClick, gapComposer, updateChangedFlags, this.variant);
                return unit;
            }
            default: {
                GapComposer gapComposer = (GapComposer) composerArg;
                ((Integer) changedArg).intValue();
                int updateChangedFlags = Updater.updateChangedFlags(1);
                QrCodeKt.InfoRow(this.icon, this.label, this.value, this.onClick, gapComposer, updateChangedFlags, this.variant);
                return unit;
            }
        }
    }
}
