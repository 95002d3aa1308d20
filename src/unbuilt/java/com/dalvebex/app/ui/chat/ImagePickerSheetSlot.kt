/*
 * Stores up to three objects and an Int, and on invoke casts them back and calls one of several
 * composable functions, picked by classId, so a single class serves as the restart lambda for many
 * call sites. Each secondary constructor fixes classId and places its arguments into first,
 * second, third and count. invoke reads them back under the same mapping, so a constructor and its
 * branch must agree on which field holds what. Most branches forward count as change flags. Branch
 * 2 uses it as an item index, and the settings branch uses it as a number in a description. Only
 * the settings branch draws UI itself: five SettingsRow rows for friends, moments, stealth, bound
 * email and account recovery, with icons built once and cached in static fields.
 */
package com.dalvebex.app.ui.chat

import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuUiKt
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.material3.internal.LayoutUtilKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.tracing.Trace
import coil3.compose.AsyncImageKt
import coil3.decode.ImageSourceKt
import com.dalvebex.app.ui.profile.MyProfileScreenCallbackAction
import com.dalvebex.app.ui.profile.MyProfileScreenChainAction
import com.dalvebex.app.ui.profile.MyProfileScreenStateChainContent
import com.dalvebex.app.ui.profile.MyProfileScreenStateContent
import com.dalvebex.app.ui.profile.MyProfileUiState
import com.dalvebex.app.ui.profile.QrCodeKt
import kotlin.math.MathKt
import net.nearbyapp.R
import okhttp3.Headers

// classId 决定本实例调用哪一个可组合函数体
class ImagePickerSheetSlot(
    @JvmField val first: Any?,
    @JvmField val third: Any?,
    @JvmField val second: Any?,
    @JvmField val count: Int,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {

    /**
     * Builds the settings-list variant, classId 11, which invoke handles in its else branch. Here
     * count is i, later used as the first format argument of the moments description. function is
     * the callback that the friends, moments, email and recovery clicks wrap.
     */
    constructor(
        function: Function1<*, *>,
        i: Int,
        state: MyProfileUiState,
        chain: NodeChain
    ) : this(
        first = state,
        second = function,
        third = chain,
        count = i,
        classId = 11
    )
    
    /**
     * For classId 4, the Function0 goes to first and the session to third. invoke passes them to
     * OpenContextMenu in the order session, provider, function, with i as the change flags.
     */
    constructor(
        impl: BasicTextContextMenuProvider.SessionImpl,
        provider: TextContextMenuDataProvider,
        function: Function0<*>,
        i: Int
    ) : this(
        first = function,
        second = provider,
        third = impl,
        count = i,
        classId = 4
    )
    
    /**
     * For classId 7, the tooltip state is first, the MutableState third and the content lambda
     * second, which is the order in which WrappedAnchor receives them in invoke.
     */
    constructor(
        impl: TooltipStateImpl,
        state: MutableState<*>,
        content: ComposableLambdaImpl,
        i: Int
    ) : this(
        first = impl,
        second = content,
        third = state,
        count = i,
        classId = 7
    )

    /**
     * For classId 0, the two Function0 values go to first and third and the Function1 to second.
     * invoke hands them to ImagePickerSheet as first, second, third, so swapping fields here would
     * swap the sheet's callbacks.
     */
    constructor(
        function: Function0<*>,
        function1: Function1<*, *>,
        function2: Function0<*>,
        i: Int
    ) : this(
        first = function,
        second = function1,
        third = function2,
        count = i,
        classId = 0
    )
    
    /**
     * For classId 2, index is stored in count and used as the item index rather than as change
     * flags. key goes to third and value to second, and flags is accepted but not stored.
     */
    constructor(
        provider: LazyLayoutItemProvider,
        key: Any?,
        index: Int,
        value: Any?,
        @Suppress("UNUSED_PARAMETER") flags: Int
    ) : this(
        first = provider,
        second = value,
        third = key,
        count = index,
        classId = 2
    )
    
    /**
     * Every branch casts composerArg to GapComposer and calls its target. Only the settings branch
     * reads flagsArg; the others derive flags from count. A cast throws ClassCastException if a
     * field holds a type other than the one its branch expects. The shown constructors store the
     * expected types for ids 0, 2, 4, 7 and 11.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, flagsArg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val function = first as () -> Unit
                val function0 = third as () -> Unit
                val function1 = second as Function1<*, *>
                val gapComposer = composerArg as GapComposer
                // Sets the lowest bit of the stored flags before updateChangedFlags, so count 6
                // becomes 7. The same count or 1 step recurs in branches 1, 3 to 7, 9 and 10.
                val changed = Updater.updateChangedFlags(count or 1)
                ImagePickerSheet(function, function1, function0, gapComposer, changed)
            }
            // The field order differs from the call order here: the modifier comes from third and
            // is passed before the content lambda taken from second.
            1 -> {
                val contextMenuColors = first as ContextMenuColors
                val impl = second as ComposableLambdaImpl
                val modifier = third as Modifier
                val gapComposer = composerArg as GapComposer
                val changed = Updater.updateChangedFlags(count or 1)
                ContextMenuUiKt.ContextMenuColumn(contextMenuColors, modifier, impl, gapComposer, changed)
            }
            // count holds the item index in this branch, so the flags come from the constant 1
            // instead. key and value are read back from third and second.
            2 -> {
                val provider = first as LazyLayoutItemProvider
                val gapComposer = composerArg as GapComposer
                val changed = Updater.updateChangedFlags(1)
                LazyLayoutKt.SkippableItem_JVlU9Rs(provider, third, count, second, gapComposer, changed)
            }
            // third is passed as the provider key, and the content lambda stored in second is what
            // gets provided under that key.
            3 -> {
                (first as LazySaveableStateHolder).SaveableStateProvider(
                    third,
                    second as ComposableLambdaImpl,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count or 1)
                )
            }
            4 -> {
                DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu(
                    third as BasicTextContextMenuProvider.SessionImpl,
                    second as TextContextMenuDataProvider,
                    first as Function0<*>,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count or 1)
                )
            }
            5 -> {
                Trace.ProvideBasicTextContextMenu(
                    first as Modifier,
                    third as ProvidableCompositionLocal<*>,
                    second as ComposableLambdaImpl,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count or 1)
                )
            }
            // Follows the same forwarding pattern with an offset provider, an alignment and a
            // content lambda, each cast from the field the other branches use for that position.
            6 -> {
                ImageSourceKt.HandlePopup(
                    first as OffsetProvider,
                    third as Alignment,
                    second as ComposableLambdaImpl,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count or 1)
                )
            }
            7 -> {
                LayoutUtilKt.WrappedAnchor(
                    first as TooltipStateImpl,
                    third as MutableState<*>,
                    second as ComposableLambdaImpl,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count or 1)
                )
            }
            // This is the one branch where the lowest bit is ORed onto the result of
            // updateChangedFlags(count) rather than onto count before the call. third and second
            // become the lambda's two arguments, in that order.
            8 -> {
                (first as ComposableLambdaImpl).invoke(
                    third,
                    second,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count) or 1
                )
            }
            9 -> {
                val saveableStateHolderImpl = first as SaveableStateHolderImpl
                val content = second as ComposableLambdaImpl
                saveableStateHolderImpl.SaveableStateProvider(
                    third,
                    content,
                    composerArg as GapComposer,
                    Updater.updateChangedFlags(count or 1)
                )
            }
            // The effect in second is a Function1 handed to LifecycleStartEffectImpl, together
            // with the owner from first and the scope from third.
            10 -> {
                val lifecycleOwner = first as LifecycleOwner
                val lifecycleStartStopEffectScope = third as LifecycleStartStopEffectScope
                val effect = second as Function1<*, *>
                val gapComposer = composerArg as GapComposer
                val changed = Updater.updateChangedFlags(count or 1)
                AsyncImageKt.LifecycleStartEffectImpl(
                    lifecycleOwner, lifecycleStartStopEffectScope, effect, gapComposer, changed
                )
            }
            else -> {
                // 设置列表：好友、动态、隐身、绑定邮箱、找回账号
                val function = second as Function1<*, *>
                // Casts the fields as the classId 11 constructor stored them. Unlike every other
                // branch, this one takes the caller's flags from flagsArg instead of from count.
                val state = first as MyProfileUiState
                val chain = third as NodeChain
                val composer = composerArg as GapComposer
                val flags = flagsArg as Int
                // With flags of 2, (flags and 3) != 2 is false and the low bit is clear, so the
                // composer may skip and jump to skipToGroupEnd, which keeps the rows already
                // drawn.
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // Each icon is built only while its static cache is null. The path is
                    // assembled, wrapped in a 24 by 24 ImageVector with a black fill, stored in
                    // the cache and returned, and later compositions reuse the stored instance.
                    val people = AsyncImageKt._people
                    val peopleIcon = people ?: run {
                        val builder = ImageVector.Builder(
                            "Rounded.People", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96
                        )
                        val solidColor = SolidColor(Color.Black)
                        val path = `ObjectListKt$$ExternalSyntheticOutline0`.m(16.0f, 11.0f)
                        path.curveToRelative(1.66f, 0.0f, 2.99f, -1.34f, 2.99f, -3.0f)
                        path.reflectiveCurveTo(17.66f, 5.0f, 16.0f, 5.0f)
                        path.reflectiveCurveToRelative(-3.0f, 1.34f, -3.0f, 3.0f)
                        path.reflectiveCurveToRelative(1.34f, 3.0f, 3.0f, 3.0f)
                        path.close()
                        path.moveTo(8.0f, 11.0f)
                        path.curveToRelative(1.66f, 0.0f, 2.99f, -1.34f, 2.99f, -3.0f)
                        path.reflectiveCurveTo(9.66f, 5.0f, 8.0f, 5.0f)
                        path.reflectiveCurveTo(5.0f, 6.34f, 5.0f, 8.0f)
                        path.reflectiveCurveToRelative(1.34f, 3.0f, 3.0f, 3.0f)
                        path.close()
                        path.moveTo(8.0f, 13.0f)
                        path.curveToRelative(-2.33f, 0.0f, -7.0f, 1.17f, -7.0f, 3.5f)
                        path.lineTo(1.0f, 18.0f)
                        path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                        path.horizontalLineToRelative(12.0f)
                        path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.verticalLineToRelative(-1.5f)
                        path.curveToRelative(0.0f, -2.33f, -4.67f, -3.5f, -7.0f, -3.5f)
                        path.close()
                        path.moveTo(16.0f, 13.0f)
                        path.curveToRelative(-0.29f, 0.0f, -0.62f, 0.02f, -0.97f, 0.05f)
                        path.curveToRelative(0.02f, 0.01f, 0.03f, 0.03f, 0.04f, 0.04f)
                        path.curveToRelative(1.14f, 0.83f, 1.93f, 1.94f, 1.93f, 3.41f)
                        path.lineTo(17.0f, 18.0f)
                        path.curveToRelative(0.0f, 0.35f, -0.07f, 0.69f, -0.18f, 1.0f)
                        path.lineTo(22.0f, 19.0f)
                        path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.verticalLineToRelative(-1.5f)
                        path.curveToRelative(0.0f, -2.33f, -4.67f, -3.5f, -7.0f, -3.5f)
                        path.close()
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, solidColor)
                        val icon = builder.build()
                        AsyncImageKt._people = icon
                        icon
                    }
                    // Each row passes its own fixed tint colour together with its icon.
                    val friendsTint = ColorKt.Color(4280391411L)
                    val friendsTitle = AsyncImageKt.stringResource(R.string.settings_friends, composer)
                    val friendsDesc = AsyncImageKt.stringResource(R.string.settings_friends_desc, composer)
                    // The friends click is rebuilt only when function changed or the slot is still
                    // Empty. Friends and moments both wrap function but with different bytes, 3
                    // and 4, so each needs its own slot, read in this order.
                    val friendsChanged = composer.changed(function)
                    var friendsClick = composer.rememberedValue()
                    val empty = Composer.Companion.Empty
                    if (friendsChanged || friendsClick === empty) {
                        friendsClick = MyProfileScreenCallbackAction(function, 3.toByte())
                        composer.updateRememberedValue(friendsClick)
                    }
                    // The friends row gets a trailing composable from rememberComposableLambda
                    // under a fixed key, built from MyProfileScreenStateContent with state. The
                    // same lambda object is therefore kept between recompositions.
                    QrCodeKt.SettingsRow_OadGlvw(
                        peopleIcon,
                        friendsTint,
                        friendsTitle,
                        friendsDesc,
                        friendsClick as () -> Unit,
                        Expect_jvmKt.rememberComposableLambda(
                            -455038594,
                            MyProfileScreenStateContent(state, 3.toByte()),
                            composer
                        ),
                        composer,
                        196656,
                        0
                    )
                    // The icon caches live in fields of AsyncImageKt, MathKt and Trace and are
                    // shared by every composition. Once a cache is filled, a change to the path
                    // code here takes effect only in a process where that cache is still null.
                    val videoLibrary = AsyncImageKt._videoLibrary
                    val videoLibraryIcon = videoLibrary ?: run {
                        val builder = ImageVector.Builder(
                            "Rounded.VideoLibrary", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96
                        )
                        val solidColor = SolidColor(Color.Black)
                        val path = `ObjectListKt$$ExternalSyntheticOutline0`.m(3.0f, 6.0f)
                        path.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                        path.verticalLineToRelative(13.0f)
                        path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        path.horizontalLineToRelative(13.0f)
                        path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                        path.reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
                        path.lineTo(5.0f, 20.0f)
                        path.curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                        path.lineTo(4.0f, 7.0f)
                        path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        path.close()
                        path.moveTo(20.0f, 2.0f)
                        path.lineTo(8.0f, 2.0f)
                        path.curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        path.verticalLineToRelative(12.0f)
                        path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        path.horizontalLineToRelative(12.0f)
                        path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        path.lineTo(22.0f, 4.0f)
                        path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        path.close()
                        path.moveTo(12.0f, 14.5f)
                        path.verticalLineToRelative(-9.0f)
                        path.lineToRelative(5.47f, 4.1f)
                        path.curveToRelative(0.27f, 0.2f, 0.27f, 0.6f, 0.0f, 0.8f)
                        path.lineTo(12.0f, 14.5f)
                        path.close()
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, solidColor)
                        val icon = builder.build()
                        AsyncImageKt._videoLibrary = icon
                        icon
                    }
                    val momentsTint = ColorKt.Color(4293467747L)
                    val momentsTitle = AsyncImageKt.stringResource(R.string.settings_moments, composer)
                    // The moments description is formatted with two arguments, count and the
                    // constant 9. With count 3, the resource receives 3 and 9 in that order.
                    val momentsDesc = AsyncImageKt.stringResource(
                        R.string.settings_moments_desc,
                        arrayOf<Any>(count, 9),
                        composer
                    )
                    val momentsChanged = composer.changed(function)
                    var momentsClick = composer.rememberedValue()
                    if (momentsChanged || momentsClick === empty) {
                        momentsClick = MyProfileScreenCallbackAction(function, 4.toByte())
                        composer.updateRememberedValue(momentsClick)
                    }
                    // The moments, email and recovery rows pass null where the friends and stealth
                    // rows pass a trailing composable.
                    QrCodeKt.SettingsRow_OadGlvw(
                        videoLibraryIcon,
                        momentsTint,
                        momentsTitle,
                        momentsDesc,
                        momentsClick as () -> Unit,
                        null,
                        composer,
                        48,
                        32
                    )
                    val visibilityOff = MathKt._visibilityOff
                    val visibilityOffIcon = visibilityOff ?: run {
                        val builder = ImageVector.Builder(
                            "Rounded.VisibilityOff", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96
                        )
                        val solidColor = SolidColor(Color.Black)
                        val path = `ObjectListKt$$ExternalSyntheticOutline0`.m(12.0f, 6.5f)
                        path.curveToRelative(2.76f, 0.0f, 5.0f, 2.24f, 5.0f, 5.0f)
                        path.curveToRelative(0.0f, 0.51f, -0.1f, 1.0f, -0.24f, 1.46f)
                        path.lineToRelative(3.06f, 3.06f)
                        path.curveToRelative(1.39f, -1.23f, 2.49f, -2.77f, 3.18f, -4.53f)
                        path.curveTo(21.27f, 7.11f, 17.0f, 4.0f, 12.0f, 4.0f)
                        path.curveToRelative(-1.27f, 0.0f, -2.49f, 0.2f, -3.64f, 0.57f)
                        path.lineToRelative(2.17f, 2.17f)
                        path.curveToRelative(0.47f, -0.14f, 0.96f, -0.24f, 1.47f, -0.24f)
                        path.close()
                        path.moveTo(2.71f, 3.16f)
                        path.curveToRelative(-0.39f, 0.39f, -0.39f, 1.02f, 0.0f, 1.41f)
                        path.lineToRelative(1.97f, 1.97f)
                        path.curveTo(3.06f, 7.83f, 1.77f, 9.53f, 1.0f, 11.5f)
                        path.curveTo(2.73f, 15.89f, 7.0f, 19.0f, 12.0f, 19.0f)
                        path.curveToRelative(1.52f, 0.0f, 2.97f, -0.3f, 4.31f, -0.82f)
                        path.lineToRelative(2.72f, 2.72f)
                        path.curveToRelative(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f)
                        path.curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
                        path.lineTo(4.13f, 3.16f)
                        path.curveToRelative(-0.39f, -0.39f, -1.03f, -0.39f, -1.42f, 0.0f)
                        path.close()
                        path.moveTo(12.0f, 16.5f)
                        path.curveToRelative(-2.76f, 0.0f, -5.0f, -2.24f, -5.0f, -5.0f)
                        path.curveToRelative(0.0f, -0.77f, 0.18f, -1.5f, 0.49f, -2.14f)
                        path.lineToRelative(1.57f, 1.57f)
                        path.curveToRelative(-0.03f, 0.18f, -0.06f, 0.37f, -0.06f, 0.57f)
                        path.curveToRelative(0.0f, 1.66f, 1.34f, 3.0f, 3.0f, 3.0f)
                        path.curveToRelative(0.2f, 0.0f, 0.38f, -0.03f, 0.57f, -0.07f)
                        path.lineTo(14.14f, 16.0f)
                        path.curveToRelative(-0.65f, 0.32f, -1.37f, 0.5f, -2.14f, 0.5f)
                        path.close()
                        path.moveTo(14.97f, 11.17f)
                        path.curveToRelative(-0.15f, -1.4f, -1.25f, -2.49f, -2.64f, -2.64f)
                        path.lineToRelative(2.64f, 2.64f)
                        path.close()
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, solidColor)
                        val icon = builder.build()
                        MathKt._visibilityOff = icon
                        icon
                    }
                    val stealthTint = ColorKt.Color(4284513675L)
                    val title = AsyncImageKt.stringResource(R.string.stealth_title, composer)
                    val description = AsyncImageKt.stringResource(R.string.stealth_desc, composer)
                    // isBusy decides which of the two groups below runs, and so whether the
                    // stealth row receives a click at all.
                    val isBusy = state.isBusy
                    // 忙碌时不可点击
                    val stealthClick: (() -> Unit)? = if (isBusy) {
                        // The two branches open replace groups with different keys, so the
                        // remembered toggle exists only inside the non-busy group. Becoming busy
                        // drops it, and becoming idle again rebuilds it from chain and state.
                        composer.startReplaceGroup(-17607674)
                        composer.end(false)
                        null
                    } else {
                        composer.startReplaceGroup(-17596296)
                        // The toggle is rebuilt when chain changed or when a different state
                        // instance arrives, because ChatScreenChainStateAction captures both of
                        // them.
                        val stealthChanged = composer.changed(chain) or composer.changedInstance(state)
                        var toggle = composer.rememberedValue()
                        if (stealthChanged || toggle === empty) {
                            toggle = ChatScreenChainStateAction(chain, state, 3.toByte())
                            composer.updateRememberedValue(toggle)
                        }
                        val click = toggle as () -> Unit
                        composer.end(false)
                        click
                    }
                    // The stealth row's trailing composable is built from
                    // MyProfileScreenStateChainContent with both state and chain, under its own
                    // fixed key. Its click is whatever the branch above produced, possibly null.
                    QrCodeKt.SettingsRow_OadGlvw(
                        visibilityOffIcon,
                        stealthTint,
                        title,
                        description,
                        stealthClick,
                        Expect_jvmKt.rememberComposableLambda(
                            -1042355914,
                            MyProfileScreenStateChainContent(state, chain, 5.toByte()),
                            composer
                        ),
                        composer,
                        196656,
                        0
                    )
                    val email = Trace._email
                    val emailIcon = email ?: run {
                        val builder = ImageVector.Builder(
                            "Rounded.Email", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96
                        )
                        val solidColor = SolidColor(Color.Black)
                        val path = Headers.Builder(1.toByte())
                        path.moveTo(20.0f, 4.0f)
                        path.lineTo(4.0f, 4.0f)
                        path.curveToRelative(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
                        path.lineTo(2.0f, 18.0f)
                        path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        path.horizontalLineToRelative(16.0f)
                        path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        path.lineTo(22.0f, 6.0f)
                        path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                        path.close()
                        path.moveTo(19.6f, 8.25f)
                        path.lineToRelative(-7.07f, 4.42f)
                        path.curveToRelative(-0.32f, 0.2f, -0.74f, 0.2f, -1.06f, 0.0f)
                        path.lineTo(4.4f, 8.25f)
                        path.curveToRelative(-0.25f, -0.16f, -0.4f, -0.43f, -0.4f, -0.72f)
                        path.curveToRelative(0.0f, -0.67f, 0.73f, -1.07f, 1.3f, -0.72f)
                        path.lineTo(12.0f, 11.0f)
                        path.lineToRelative(6.7f, -4.19f)
                        path.curveToRelative(0.57f, -0.35f, 1.3f, 0.05f, 1.3f, 0.72f)
                        path.curveToRelative(0.0f, 0.29f, -0.15f, 0.56f, -0.4f, 0.72f)
                        path.close()
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, solidColor)
                        val icon = builder.build()
                        Trace._email = icon
                        icon
                    }
                    val emailTint = ColorKt.Color(4294940672L)
                    val emailTitle = AsyncImageKt.stringResource(R.string.settings_bind_email, composer)
                    val boundEmail = state.boundEmail
                    var emailDesc: String? = null
                    // The description is chosen across two groups. If boundEmail is null, the
                    // first group stays empty and emailDesc stays null, so the second group loads
                    // email_bind_desc. Otherwise the first group formats email_bound with the
                    // address, and the second group stays empty. Separate keys per branch keep the
                    // slots aligned on either path.
                    if (boundEmail == null) {
                        composer.startReplaceGroup(-16618278)
                    } else {
                        composer.startReplaceGroup(-16618277)
                        emailDesc = AsyncImageKt.stringResource(
                            R.string.email_bound,
                            arrayOf<Any>(boundEmail),
                            composer
                        )
                    }
                    composer.end(false)
                    // emailDesc can only be null here when boundEmail was null, so this check
                    // repeats that decision using the value already resolved.
                    if (emailDesc == null) {
                        composer.startReplaceGroup(553654911)
                        emailDesc = AsyncImageKt.stringResource(R.string.email_bind_desc, composer)
                    } else {
                        composer.startReplaceGroup(553652741)
                    }
                    composer.end(false)
                    // The email and recovery clicks both wrap chain and function in
                    // MyProfileScreenChainAction, differing only in the byte, 0 or 1. Each keeps
                    // its own remembered slot and is rebuilt when either input changes.
                    val emailChanged = composer.changed(chain) or composer.changed(function)
                    var emailClick = composer.rememberedValue()
                    if (emailChanged || emailClick === empty) {
                        emailClick = MyProfileScreenChainAction(chain, function, 0.toByte())
                        composer.updateRememberedValue(emailClick)
                    }
                    QrCodeKt.SettingsRow_OadGlvw(
                        emailIcon,
                        emailTint,
                        emailTitle,
                        emailDesc,
                        emailClick as () -> Unit,
                        null,
                        composer,
                        48,
                        32
                    )
                    val restore = MathKt._restore
                    val restoreIcon = restore ?: run {
                        val builder = ImageVector.Builder(
                            "Rounded.Restore", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96
                        )
                        val solidColor = SolidColor(Color.Black)
                        val path = `ObjectListKt$$ExternalSyntheticOutline0`.m(13.25f, 3.0f)
                        path.curveToRelative(-5.09f, -0.14f, -9.26f, 3.94f, -9.26f, 9.0f)
                        path.lineTo(2.2f, 12.0f)
                        path.curveToRelative(-0.45f, 0.0f, -0.67f, 0.54f, -0.35f, 0.85f)
                        path.lineToRelative(2.79f, 2.8f)
                        path.curveToRelative(0.2f, 0.2f, 0.51f, 0.2f, 0.71f, 0.0f)
                        path.lineToRelative(2.79f, -2.8f)
                        path.curveToRelative(0.32f, -0.31f, 0.09f, -0.85f, -0.35f, -0.85f)
                        path.horizontalLineToRelative(-1.8f)
                        path.curveToRelative(0.0f, -3.9f, 3.18f, -7.05f, 7.1f, -7.0f)
                        path.curveToRelative(3.72f, 0.05f, 6.85f, 3.18f, 6.9f, 6.9f)
                        path.curveToRelative(0.05f, 3.91f, -3.1f, 7.1f, -7.0f, 7.1f)
                        path.curveToRelative(-1.61f, 0.0f, -3.1f, -0.55f, -4.28f, -1.48f)
                        path.curveToRelative(-0.4f, -0.31f, -0.96f, -0.28f, -1.32f, 0.08f)
                        path.curveToRelative(-0.42f, 0.43f, -0.39f, 1.13f, 0.08f, 1.5f)
                        path.curveToRelative(1.52f, 1.19f, 3.44f, 1.9f, 5.52f, 1.9f)
                        path.curveToRelative(5.05f, 0.0f, 9.14f, -4.17f, 9.0f, -9.26f)
                        path.curveToRelative(-0.13f, -4.69f, -4.05f, -8.61f, -8.74f, -8.74f)
                        path.close()
                        path.moveTo(12.74f, 8.0f)
                        path.curveToRelative(-0.41f, 0.0f, -0.75f, 0.34f, -0.75f, 0.75f)
                        path.verticalLineToRelative(3.68f)
                        path.curveToRelative(0.0f, 0.35f, 0.19f, 0.68f, 0.49f, 0.86f)
                        path.lineToRelative(3.12f, 1.85f)
                        path.curveToRelative(0.36f, 0.21f, 0.82f, 0.09f, 1.03f, -0.26f)
                        path.curveToRelative(0.21f, -0.36f, 0.09f, -0.82f, -0.26f, -1.03f)
                        path.lineToRelative(-2.88f, -1.71f)
                        path.verticalLineToRelative(-3.4f)
                        path.curveToRelative(0.0f, -0.4f, -0.33f, -0.74f, -0.75f, -0.74f)
                        path.close()
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, solidColor)
                        val icon = builder.build()
                        MathKt._restore = icon
                        icon
                    }
                    val restoreTint = ColorKt.Color(4283215696L)
                    val restoreTitle = AsyncImageKt.stringResource(R.string.recover_account, composer)
                    val restoreDesc = AsyncImageKt.stringResource(R.string.settings_recover_desc, composer)
                    val restoreChanged = composer.changed(chain) or composer.changed(function)
                    var restoreClick = composer.rememberedValue()
                    if (restoreChanged || restoreClick === empty) {
                        restoreClick = MyProfileScreenChainAction(chain, function, 1.toByte())
                        composer.updateRememberedValue(restoreClick)
                    }
                    // Recovery is the last row, and its remembered click must stay after the email
                    // one because slots are read in call order.
                    QrCodeKt.SettingsRow_OadGlvw(
                        restoreIcon,
                        restoreTint,
                        restoreTitle,
                        restoreDesc,
                        restoreClick as () -> Unit,
                        null,
                        composer,
                        48,
                        32
                    )
                } else {
                    // Skipping keeps every row and its remembered clicks from the last
                    // composition.
                    composer.skipToGroupEnd()
                }
            }
        }
        // Unit is returned whichever branch ran.
        return Unit
    }
}
