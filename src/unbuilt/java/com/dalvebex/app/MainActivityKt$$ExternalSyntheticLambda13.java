/*
 * Draws one part of a bottom bar item for a fixed tab: id 0 draws the tab's icon and any other id
 * draws its label text from the string resource. Both bodies ask the composer whether to run and
 * call skipToGroupEnd when they may skip, leaving the previous output in place. The tab is fixed
 * when the instance is built, so each item gets its own pair.
 */
package com.dalvebex.app;

import androidx.compose.material3.IconKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.GapComposer;

import coil3.compose.AsyncImageKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainActivityKt$$ExternalSyntheticLambda13 implements Function2<Object, Object, Object> {
    // Selects between the tab icon (0) and the tab label (1).
    public final byte classId;
    public final NearbyTab tab;

    public MainActivityKt$$ExternalSyntheticLambda13(NearbyTab tab, byte classId) {
        this.classId = classId;
        this.tab = tab;
    }

    public final Object invoke(Object first, Object second) {
        switch (this.classId) {
            case 0:
                GapComposer composer = (GapComposer) first;
                int flags = ((Integer) second).intValue();
                // The icon has no content description because the label drawn next to it names the
                // tab.
                if (composer.shouldExecute(flags & 1, (flags & 3) != 2)) {
                    IconKt.Icon_ww6aTOc_2(this.tab.getIcon(), null, null, 0L, composer, 48, 12);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                GapComposer labelComposer = (GapComposer) first;
                int labelFlags = ((Integer) second).intValue();
                // The label is resolved from the tab's string resource on each run, so it follows
                // the current locale.
                if (labelComposer.shouldExecute(labelFlags & 1, (labelFlags & 3) != 2)) {
                    TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(this.tab.getLabelRes(), labelComposer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, labelComposer, 0, 0, 262142);
                } else {
                    labelComposer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
