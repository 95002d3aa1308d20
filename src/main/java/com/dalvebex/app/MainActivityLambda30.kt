/*
 * Runs one of two callbacks through a single Function1, each writing its result into the
 * MutableState arg1. classId 0 turns a user id into an OpenChat using the user's nickname from the
 * current nearby UI state, and classId 1 scales a received Size by a numeric animated value. The
 * primary constructor is private, so only the two public constructors choose classId and
 * arguments.
 */
package com.dalvebex.app

import androidx.compose.animation.core.Transition
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import com.dalvebex.app.ui.nearby.NearbyUiState

class MainActivityLambda30 private constructor(
    val classId: Byte,
    val arg0: State<*>,
    val arg1: MutableState<*>
) : Function1<Any?, Any?> {

    constructor(
        currentUserId: State<*>,
        openChat: MutableState<*>
    ) : this(0, currentUserId, openChat)

    /**
     * The animation state is kept as arg0, and its value must be a Number.
     */
    constructor(
        labelPosition: TextFieldLabelPosition.Attached,
        averageHeightPerItemRounded: Transition<*>.TransitionAnimationState<*, *>,
        targetSize: MutableState<*>
    ) : this(1, averageHeightPerItemRounded, targetSize)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?): Any? {
        val target = arg1 as MutableState<Any?>
        when (classId.toInt()) {
            0 -> {
                val requestedUserId = p1 as Long
                // Only the first user with a matching userId is used; no match leads to the
                // fallback.
                val reqUser = (arg0.value as NearbyUiState).users.firstOrNull { it.userId == requestedUserId }
                // Fall back to the user id when there is no usable nickname
                val nick = reqUser?.nickname?.takeIf { it.isNotBlank() } ?: requestedUserId.toString()

                target.value = OpenChat(requestedUserId, nick)
                return Unit
            }

            else -> {
                val targetSize = p1 as Size
                // Both dimensions are scaled by the same value, for example Size(200, 100) at 0.5
                // gives Size(100, 50).
                val progress = (arg0.value as Number).toFloat()

                val averageHeightPerItemTarget = targetSize.width * progress
                val roundedApproximateHeight = targetSize.height * progress

                val currentTarget = target.value as Size
                // Only set if changed
                if (currentTarget.width != averageHeightPerItemTarget || currentTarget.height != roundedApproximateHeight) {
                    target.value = Size(averageHeightPerItemTarget, roundedApproximateHeight)
                }
                return Unit
            }
        }
    }
}
