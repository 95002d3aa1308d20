/*
 * Holds two composable bodies in one Function3, and classId picks which one runs. Case 0 builds
 * one NavigationBarItem per NearbyTab, marks the item whose tab equals the state value, and keeps
 * a click handler for each tab in the composer's remembered slots. Any other id draws SavedToast
 * with the integer held in state. The meaning of state depends on the case: the selected tab for 0
 * and the toast count otherwise.
 */
package com.dalvebex.app;

import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.material3.NavigationBarKt;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.Expect_jvmKt;

import com.dalvebex.app.ui.profile.QrCodeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public final class MainActivityKt$$ExternalSyntheticLambda11 implements Function3<Object, Object, Object, Object> {
    // Selects which of the merged lambda bodies this instance runs.
    public final byte classId;
    /**
     * For case 0 this holds a NearbyTab; for the other case it must hold a Number, or the cast in
     * invoke fails.
     */
    public final MutableState state;

    public MainActivityKt$$ExternalSyntheticLambda11(MutableState state, byte classId) {
        this.classId = classId;
        this.state = state;
    }

    public final Object invoke(Object first, Object second, Object third) {
        switch (this.classId) {
            case 0:
                // Bottom bar items, one per tab.
                RowScopeInstance row = (RowScopeInstance) first;
                GapComposer composer = (GapComposer) second;
                int flags = ((Integer) third).intValue();
                if ((flags & 6) == 0) {
                    flags |= composer.changed(row) ? 4 : 2;
                }
                // When the composer reports nothing to redo, the whole bar body is skipped and the
                // existing items stay.
                if (composer.shouldExecute(flags & 1, (flags & 0x13) != 18)) {
                    for (NearbyTab nearbyTab : NearbyTab.getEntries()) {
                        // Exactly one item is selected when the state holds one of the entries.
                        boolean selected = nearbyTab == this.state.getValue();
                        // The remembered handler is rebuilt only when the state object or this
                        // tab's ordinal changed, or when the slot is still empty. Otherwise the
                        // same handler instance is reused.
                        boolean changed = composer.changed(this.state) | composer.changed(nearbyTab.ordinal());
                        Object next = composer.rememberedValue();
                        if (changed || next == Composer$Companion.Empty) {
                            next = new MainActivity$$ExternalSyntheticLambda2(nearbyTab, this.state, (byte) 23);
                            composer.updateRememberedValue(next);
                        }
                        // The icon and label are passed as remembered composable lambdas, ids 0
                        // and 1 of the other lambda class, each built with this tab.
                        NavigationBarKt.NavigationBarItem(row, selected, (Function0) next, Expect_jvmKt.rememberComposableLambda(-1369987222, new MainActivityKt$$ExternalSyntheticLambda13(nearbyTab, (byte) 0), composer), null, false, Expect_jvmKt.rememberComposableLambda(83923271, new MainActivityKt$$ExternalSyntheticLambda13(nearbyTab, (byte) 1), composer), false, null, composer, flags & 0xe | 0x180c00);
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                // Saved confirmation inside an animated visibility scope.
                GapComposer toastComposer = (GapComposer) second;
                // Reads the count from state on every call, so each new showing passes the updated
                // number.
                QrCodeKt.SavedToast(((Number) this.state.getValue()).intValue(), toastComposer, 0);
                return Unit.INSTANCE;
        }
    }
}
