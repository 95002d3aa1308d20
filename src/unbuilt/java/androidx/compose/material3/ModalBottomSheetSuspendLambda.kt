/*
 * Turns a SheetState and a selector byte into one suspend function that can be handed to any API
 * expecting suspend (CoroutineScope) -> Unit; the scope argument is never used.
 */
package androidx.compose.material3

import kotlinx.coroutines.CoroutineScope

// Runs one sheet state transition, selected by classId.
class ModalBottomSheetSuspendLambda(
    private val sheetState: SheetState,
    private val classId: Byte,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Some selectors share a transition: 0 and 5 show, 2 and 3 hide, 4 and 6 expand, and any
        // other byte, such as 9, partially expands.
        when (classId) {
            0.toByte() -> sheetState.show()
            1.toByte() -> sheetState.partialExpand()
            2.toByte() -> sheetState.hide()
            3.toByte() -> sheetState.hide()
            4.toByte() -> sheetState.expand()
            5.toByte() -> sheetState.show()
            6.toByte() -> sheetState.expand()
            else -> sheetState.partialExpand()
        }
    }
}
