/*
 * Runs one of two callbacks through a single Function1, each writing its result into the
 * MutableState target. classId 0 turns a user id into an OpenChat using the user's nickname from
 * the current nearby UI state, and classId 1 scales a received Size by a numeric animated value.
 * The primary constructor is private, so only the two public constructors choose classId and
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
    val source: State<*>,
    val target: MutableState<*>
) : Function1<Any?, Any?> {

    constructor(
        nearbyState: State<*>,
        openChat: MutableState<*>
    ) : this(0, nearbyState, openChat)

    /**
     * The animation state is kept as source, and its value must be a Number.
     */
    constructor(
        labelPosition: TextFieldLabelPosition.Attached,
        progress: Transition<*>.TransitionAnimationState<*, *>,
        targetSize: MutableState<*>
    ) : this(1, progress, targetSize)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(value: Any?): Any? {
        val state = target as MutableState<Any?>
        when (classId.toInt()) {
            0 -> {
                val requestedUserId = value as Long
                // Only the first user with a matching userId is used; no match leads to the
                // fallback.
                val reqUser = (source.value as NearbyUiState).users.firstOrNull { it.userId == requestedUserId }
                // Fall back to the user id when there is no usable nickname
                val nick = reqUser?.nickname?.takeIf { it.isNotBlank() } ?: requestedUserId.toString()

                state.value = OpenChat(requestedUserId, nick)
                return Unit
            }

            else -> {
                val targetSize = value as Size
                // Both dimensions are scaled by the same value, for example Size(200, 100) at 0.5
                // gives Size(100, 50).
                val progress = (source.value as Number).toFloat()

                val width = targetSize.width * progress
                val height = targetSize.height * progress

                val currentTarget = state.value as Size
                // Only set if changed
                if (currentTarget.width != width || currentTarget.height != height) {
                    state.value = Size(width, height)
                }
                return Unit
            }
        }
    }
}
