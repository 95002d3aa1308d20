/*
 * Packs many small two-argument callbacks into one class, where a numeric selector picks which
 * body runs and two captured objects supply its inputs. Most bodies are composable content: they
 * take a GapComposer and a changed-flags Int, decide whether to run or skip the group, and keep
 * callbacks stable across recompositions with the rememberedValue and updateRememberedValue
 * pattern. Some bodies work on plain values instead: a lazy-layout measure, a scroll delta, text
 * context-menu building and releasing removed slot-table data. Each instance is built once with
 * its selector and captures and then only read.
 */
package com.dalvebex.app

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.`ScrollState$$ExternalSyntheticLambda0`
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScopeImpl
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.pager.`PagerScrollScopeKt$LazyLayoutScrollScope$1`
import androidx.compose.foundation.text.`KeyMappingKt$commonKeyMapping$1`
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuData
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.internal.TextContextMenuHelperApi28
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider.SessionImpl
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.input.internal.TransformedTextFieldState
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.DefaultBasicAlertDialogOverride
import androidx.compose.material3.DefaultNavigationBarOverride
import androidx.compose.material3.DefaultSingleRowTopAppBarOverride
import androidx.compose.material3.MenuKt
import androidx.compose.material3.NavigationBarOverrideScope
import androidx.compose.material3.SingleRowTopAppBarOverrideScope
import androidx.compose.material3.`TextFieldDefaults$decorator$2`
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.GapRememberObserverHolder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.ReusableGapRememberObserverHolder
import androidx.compose.runtime.SnapshotStateKt__DerivedStateKt
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphKt
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpKt
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.tracing.Trace

import coil3.compose.AsyncImageKt
import coil3.decode.ImageSourceKt
import coil3.disk.`DiskLruCache$launchCleanup$1`
import coil3.network.internal.UtilsKt

import com.dalvebex.app.data.call.WebRtcSessionLambda0
import com.dalvebex.app.data.chat.SharedLocation
import com.dalvebex.app.data.network.dto.NearbyUserResponse
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.ui.chat.ChatScreenLambda4
import com.dalvebex.app.ui.chat.ChatSelectionActions
import com.dalvebex.app.ui.chat.ChatViewModel
import com.dalvebex.app.ui.chat.ChatViewModel.Factory
import com.dalvebex.app.ui.chat.MapChooserDialog
import com.dalvebex.app.ui.chat.`_lambda$_1323900163`
import com.dalvebex.app.ui.chat.`lambda$486003422`
import com.dalvebex.app.ui.nearby.NearbyUserRow
import com.dalvebex.app.ui.onboarding.OnboardingScreen
import com.dalvebex.app.ui.onboarding.Point
import com.dalvebex.app.ui.profile.InfoRow
import com.dalvebex.app.ui.profile.MyProfileScreenLambda23
import com.dalvebex.app.ui.profile.MyProfileScreenLambda72
import com.dalvebex.app.ui.profile.`lambda$1682284791`
import com.dalvebex.app.ui.theme.ThemeLambda0
import com.dalvebex.app.ui.video.VideoSection
import com.dalvebex.app.ui.video.VideosUiState
import com.dalvebex.app.ui.video.VideosViewModel

import kotlin.jvm.internal.Ref

import kotlin.time.`InstantKt$$ExternalSyntheticLambda0`

import kotlinx.coroutines.CoroutineScope

import net.nearbyapp.R

import okhttp3.Dispatcher
import okhttp3.internal.Tags
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

/**
 * One [Function2] shared by several lambdas; [classId] selects the body that runs,
 * [first] and [second] hold the captured values.
 */
class MainActivityLambda9 : Function2<Any?, Any?, Any?> {
    /**
     * Fixed at construction and read by invoke to choose one branch; values 0 through 28 have
     * their own branches and any other value falls to the final one.
     */
    @JvmField
    val classId: Byte

    /**
     * The meaning and cast type of first and second depend on classId, so each branch must cast
     * them to what its constructor call site stored.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    constructor(first: Any?, second: Any?, i: Int, classId: Byte) {
        // Takes the selector from the caller and stores both captures in argument order; the Int
        // parameter is not stored.
        this.classId = classId
        this.first = first
        this.second = second
    }

    /**
     * Same as the four-argument form: the selector comes from classId and the captures are stored
     * as given.
     */
    constructor(first: Any?, second: Any?, classId: Byte) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    /**
     * Stores the two functions crossed over, the first argument in second and the second in first,
     * and fixes the selector at 26; that branch passes second before first, so OnboardingScreen
     * receives them in this constructor's argument order.
     */
    constructor(function0: Function0<*>, function02: Function0<*>, i: Int) {
        this.classId = 26
        this.second = function0
        this.first = function02
    }

    /**
     * Fixes the selector at 23 and stores the function in second and the state in first, the
     * layout branch 23 reads them back with.
     */
    constructor(function0: Function0<*>, mutableState: MutableState<*>) {
        this.classId = 23
        this.second = function0
        this.first = mutableState
    }

    /**
     * In composable branches arg1 is the GapComposer and arg2 the changed flags; in the others the
     * two arguments are plain inputs such as a measure scope and constraints, two floats, a menu
     * builder and context, or a slot offset and slot value.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        // Most branches return Unit; branch 4 returns the measure policy's result, and branch 20
        // can return null.
        val unit = Unit
        // Composer.Empty is the marker rememberedValue returns when a slot has not been filled
        // yet, so comparing against it tells first composition apart from a stored value.
        val empty = Composer.Companion.Empty
        // The Int value of the byte selects the branch, so a selector stored as a negative byte
        // would also reach the final branch.
        return when (classId.toInt()) {
            0 -> {
                val navigate = this.second as Function0<*>
                // Restarts NearbyApp with the captured request and navigate callback; passing 1
                // through updateChangedFlags sets the same low bit the other branches test with
                // changed and 1.
                NearbyApp(this.first as NavRequest, navigate, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            1 -> {
                val modifier = this.first as Modifier
                val onDraw = this.second as Function1<*, *>
                // Draws a Canvas with the captured modifier and draw callback, restarting it with
                // the low changed bit set.
                ImageKt.Canvas(modifier, onDraw, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            2 -> {
                val scope = this.first as ContextMenuScope
                val colors = this.second as ContextMenuColors
                val composer = arg1 as GapComposer
                // The flags argument is cast to check its type but not used; this restart always
                // passes its own flags.
                arg2 as Int
                // Calls the scope's Content with the captured colors, so a restart of the menu
                // content reuses the colors it was first given.
                scope.`Content$foundation`(colors, composer, Updater.updateChangedFlags(1))
                unit
            }
            3 -> {
                val factory = this.first as LazyLayoutItemContentFactory
                val content = this.second as LazyLayoutItemContentFactory.CachedItemContent
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                // When the low two bits of changed equal 2 the inputs count as unchanged, so the
                // composer may skip to the group's end; a set low bit forces the body to run.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The provider is read fresh on each run, so item count and keys reflect the
                    // current data rather than what was there when this content was cached.
                    val provider = factory.itemProvider.invoke() as LazyLayoutItemProvider
                    // Example: cached index 5 with a list that now has 4 items fails the bound
                    // check, so the key is looked up; if it now sits at 2, content.index is
                    // updated to 2 for later runs.
                    var index = content.index
                    val key = content.key
                    // The item may have moved since it was cached; look it up again by key.
                    if (index >= provider.itemCount || provider.getKey(index) != key) {
                        // A key that is no longer present gives -1; content.index then keeps its
                        // old value and nothing is drawn for this item.
                        index = provider.getIndex(key)
                        if (index != -1) {
                            content.index = index
                        }
                    }
                    // The found and missing cases open replace groups with different keys, so the
                    // slot table never reuses one branch's slots for the other.
                    if (index != -1) {
                        composer.startReplaceGroup(-1664741271)
                        LazyLayoutKt.SkippableItem_JVlU9Rs(provider, factory.saveableStateHolder, index, content.key, composer, 0)
                        composer.end(false)
                    } else {
                        // An empty group still has to be opened and closed so that group nesting
                        // stays balanced when the item has gone.
                        composer.startReplaceGroup(-1664505826)
                        composer.end(false)
                    }
                    // The disposer is rebuilt only for a different content instance; otherwise the
                    // one remembered from the earlier composition is reused.
                    val changedInstance = composer.changedInstance(content)
                    var onDisposeEffect = composer.rememberedValue()
                    if (changedInstance || onDisposeEffect === empty) {
                        onDisposeEffect = `ScrollState$$ExternalSyntheticLambda0`(content, 10.toByte())
                        composer.updateRememberedValue(onDisposeEffect)
                    }
                    // Keyed on the item key, so the effect is disposed and set up again when the
                    // key changes, and disposed when this item leaves composition.
                    Updater.DisposableEffect(key, onDisposeEffect as Function1<*, *>, composer)
                } else {
                    // Skipping keeps the slots from the last composition as they are, including
                    // the remembered disposer.
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Measures a lazy layout: the subcompose scope and the item factory are wrapped
            // together so the policy can compose and measure items while it measures.
            4 -> {
                val factory = this.first as LazyLayoutItemContentFactory
                val measurePolicy = this.second as LazyLayoutMeasurePolicy
                val scope = arg1 as SubcomposeMeasureScope
                val constraints = arg2 as Constraints
                // Constraints is unwrapped to its packed long value, and the policy's result is
                // this branch's return value.
                measurePolicy.measure_0kLqBqw(LazyLayoutMeasureScopeImpl(factory, scope), constraints.value)
            }
            // Runs the captured composable content with the saveable state holder as its argument.
            5 -> {
                val content = this.first as ComposableLambdaImpl
                val lazySaveableStateHolder = this.second as LazySaveableStateHolder
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                // Same skip test as the other composable branches: unchanged inputs let the
                // composer skip the content call.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    content.invoke(lazySaveableStateHolder, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Turns an absolute animated value into scroll deltas; the FloatRef carries the last
            // value that was actually consumed across calls.
            6 -> {
                val previousValue = this.first as Ref.FloatRef
                val delegate = this.second as `PagerScrollScopeKt$LazyLayoutScrollScope$1`
                val newValue = arg1 as Float
                arg2 as Float
                // Example: previous 10 and new value 25 give a delta of 15.
                val delta = newValue - previousValue.element
                // scrollBy returns how much of the delta was consumed, which can be less than
                // asked for at a bound.
                val scrollBy = delegate.`$$delegate_0`.scrollBy(delta)
                // Advancing only by the consumed amount makes unconsumed distance part of the next
                // delta: if 12 of 15 was used, previous becomes 22, and a next value of 30 asks
                // for 8.
                previousValue.element += scrollBy
                unit
            }
            // Restarts the decoration of the captured object around the captured content.
            7 -> {
                (this.first as `KeyMappingKt$commonKeyMapping$1`).Decoration(this.second as ComposableLambdaImpl, arg1 as GapComposer, Updater.updateChangedFlags(7))
                unit
            }
            // Shows the default text context-menu dropdown for a session, with its items read from
            // a data provider.
            8 -> {
                val dataProvider = this.first as TextContextMenuDataProvider
                val session = this.second as SessionImpl
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Uses changed, an equality check, so an equal provider keeps the remembered
                    // derived state while an unequal one gets a new one.
                    val providerChanged = composer.changed(dataProvider)
                    var data = composer.rememberedValue()
                    if (providerChanged || data === empty) {
                        // The derived state calls the provider's data function; readers are only
                        // told of a change when the computed data differs.
                        data = SnapshotStateKt__DerivedStateKt.derivedStateOf(NearbyAppRef6_1_5_1(0, dataProvider, TextContextMenuDataProvider::class.java, "data", "data()Landroidx/compose/foundation/text/contextmenu/data/TextContextMenuData;", 0, 2.toByte()))
                        composer.updateRememberedValue(data)
                    }
                    // Reading value during composition subscribes this group, so it recomposes
                    // when the menu data changes.
                    DefaultTextContextMenuDropdownProvider_androidKt.DefaultTextContextMenuDropdown(session, (data as State<*>).value as TextContextMenuData, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Restarts the dropdown with the session and data captured when it was first composed.
            9 -> {
                val sessionImpl = this.first as SessionImpl
                val textContextMenuData = this.second as TextContextMenuData
                val composer = arg1 as GapComposer
                arg2 as Int
                // Unlike branch 8, the data here is fixed, so a restart does not ask a provider
                // again.
                DefaultTextContextMenuDropdownProvider_androidKt.DefaultTextContextMenuDropdown(sessionImpl, textContextMenuData, composer, Updater.updateChangedFlags(1))
                unit
            }
            // Restarts the icon box of the captured helper with the captured drawable.
            10 -> {
                val helper = this.first as TextContextMenuHelperApi28
                val drawable = this.second as Drawable
                helper.IconBox(drawable, arg1 as GapComposer, Updater.updateChangedFlags(49))
                unit
            }
            // Adds the platform's items to a text context menu for a text field, using the field
            // state's visual text and selection.
            11 -> {
                val manager = this.first as TextFieldSelectionState
                val coroutineScope = this.second as CoroutineScope
                val buildTextContextMenu = arg1 as TextContextMenuBuilderScope
                val context = arg2 as Context
                // editable is read from the manager so the platform items know whether the text
                // may be changed.
                val editable = manager.`getEditable$foundation`()
                val transformedTextFieldState: TransformedTextFieldState = manager.textFieldState
                // The visual text is used, so items work on the text as shown rather than on
                // stored text that a transformation may differ from.
                val editableText = transformedTextFieldState.visualText.text
                // The visual selection is already in visual-text offsets, so no offset mapping is
                // needed here, unlike branch 13.
                val selection = TextRange(transformedTextFieldState.visualText.selection)
                // The callback passed last captures the manager, coroutine scope and context, so
                // its actions can run against this text field.
                PlatformSelectionBehaviors_androidKt.addPlatformTextContextMenuItems_71BSaZU(buildTextContextMenu, context, editable, editableText, selection, manager.platformSelectionBehaviors, WebRtcSessionLambda0(manager, coroutineScope, context, 11.toByte()))
                unit
            }
            // Restarts the layout with the captured modifier and content.
            12 -> {
                ImageSourceKt.SimpleLayout(this.first as Modifier, this.second as ComposableLambdaImpl, arg1 as GapComposer, Updater.updateChangedFlags(49))
                unit
            }
            // The same menu building as branch 11, for a field managed by
            // TextFieldSelectionManager, where the selection is held in original-text offsets.
            13 -> {
                val textFieldManager = this.first as TextFieldSelectionManager
                val coroutineScope2 = this.second as CoroutineScope
                val buildTextContextMenu2 = arg1 as TextContextMenuBuilderScope
                val context2 = arg2 as Context
                // Read at the moment the menu is built, so edits allowed after that are not
                // reflected in these items.
                val editable2 = textFieldManager.editable
                val transformed: AnnotatedString? = textFieldManager.`getTransformedText$foundation`()
                // With no transformed text the text passed on is null.
                val editableText2 = transformed?.text
                // latestSelection can be null; the selection passed on is then null as well.
                val selection2 = textFieldManager.latestSelection
                var transform: TextRange? = null
                // Only a present selection is mapped; otherwise transform stays null.
                if (selection2 != null) {
                    // Map the selection's start and end into the transformed text.
                    val packedValue = selection2.packedValue
                    val offsetMapping: OffsetMapping = textFieldManager.offsetMapping
                    // A TextRange packs start in the high 32 bits and end in the low 32; for start
                    // 2 and end 5 the shift gives 2 and the mask gives 5, and each is mapped from
                    // original to transformed offsets before being packed again.
                    transform = TextRange(ParagraphKt.TextRange(offsetMapping.originalToTransformed((packedValue shr 32).toInt()), offsetMapping.originalToTransformed((packedValue and 0xffffffffL).toInt())))
                }
                // Passes transformed text with a transformed selection, so both use the same
                // offsets.
                PlatformSelectionBehaviors_androidKt.addPlatformTextContextMenuItems_71BSaZU(buildTextContextMenu2, context2, editable2, editableText2, transform, textFieldManager.platformSelectionBehaviors, WebRtcSessionLambda0(textFieldManager, coroutineScope2, context2, 13.toByte()))
                unit
            }
            // Restarts the basic alert dialog of the captured override with the captured
            // Dispatcher.
            14 -> {
                val alertDialog = this.first as DefaultBasicAlertDialogOverride
                val content2 = this.second as Dispatcher
                val gapComposer = arg1 as GapComposer
                arg2 as Int
                // The changed flags in arg2 are cast but not used; the restart always sets the low
                // changed bit.
                alertDialog.BasicAlertDialog(content2, gapComposer, Updater.updateChangedFlags(1))
                unit
            }
            // Restarts the navigation bar of the override with its captured scope.
            15 -> {
                (this.first as DefaultNavigationBarOverride).NavigationBar(this.second as NavigationBarOverrideScope, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            // Restarts the single-row top app bar of the override with its captured scope.
            16 -> {
                (this.first as DefaultSingleRowTopAppBarOverride).SingleRowTopAppBar(this.second as SingleRowTopAppBarOverrideScope, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            // Restarts the decoration with the captured content, like branch 7 but for a
            // text-field decorator.
            17 -> {
                (this.first as `TextFieldDefaults$decorator$2`).Decoration(this.second as ComposableLambdaImpl, arg1 as GapComposer, Updater.updateChangedFlags(7))
                unit
            }
            18 -> {
                // Called for each slot value removed from a group, with the group offset and the
                // value; each kind of value gets its own release path.
                val eventDispatcher = this.first as RememberEventDispatcher
                val writer = this.second as SlotWriter
                // The offset says which group's data is removed when the value is taken out of the
                // writer.
                val groupOffset = arg1 as Int
                // Release whatever the removed slot held.
                if (arg2 is ComposeNodeLifecycleCallback) {
                    (eventDispatcher.leaving as MutableVector<Any?>).add(arg2)
                } else if (arg2 !is ReusableGapRememberObserverHolder) {
                    // ReusableGapRememberObserverHolder is tested first, so a value of that kind
                    // never reaches the removal below; any value matching none of the checks is
                    // left alone.
                    if (arg2 is GapRememberObserverHolder) {
                        // Removed from the writer before forgetting is reported, so the slot no
                        // longer holds an observer that has been forgotten.
                        Updater.removeData(writer, groupOffset, arg2)
                        eventDispatcher.forgetting(arg2)
                    } else if (arg2 is RecomposeScopeImpl) {
                        // A recompose scope is removed from the slots and then released, so it
                        // will not be asked to recompose again.
                        Updater.removeData(writer, groupOffset, arg2)
                        arg2.release()
                    }
                }
                unit
            }
            // Shows the video section for the user's own videos, with callbacks bound to the
            // captured view model.
            19 -> {
                val model = this.first as VideosViewModel
                val state = this.second as MutableState<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                // When inputs are unchanged and the group is skipped, all four remembered
                // callbacks keep their earlier instances.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val value = state.value as VideosUiState
                    // The four remembers run in a fixed order and each takes the next remembered
                    // slot, so removing or reordering one would hand the others the wrong stored
                    // callback.
                    val prepareChanged = composer.changedInstance(model)
                    var prepare = composer.rememberedValue()
                    if (prepareChanged || prepare === empty) {
                        // Each callback is a bound reference to one view-model method, rebuilt
                        // only when a different model instance arrives.
                        prepare = NearbyAppRef6_1_8_1(1, model, VideosViewModel::class.java, "prepare", "prepare(Landroid/net/Uri;)V", 0, 13.toByte())
                        composer.updateRememberedValue(prepare)
                    }
                    val publishChanged = composer.changedInstance(model)
                    var publish = composer.rememberedValue()
                    if (publishChanged || publish === empty) {
                        publish = NearbyAppRef6_1_8_1(1, model, VideosViewModel::class.java, "publish", "publish(Ljava/lang/String;)V", 0, 14.toByte())
                        composer.updateRememberedValue(publish)
                    }
                    val cancelChanged = composer.changedInstance(model)
                    var cancelCompose = composer.rememberedValue()
                    if (cancelChanged || cancelCompose === empty) {
                        cancelCompose = NearbyAppRef6_1_5_1(0, model, VideosViewModel::class.java, "cancelCompose", "cancelCompose()V", 0, 17.toByte())
                        composer.updateRememberedValue(cancelCompose)
                    }
                    val deleteChanged = composer.changedInstance(model)
                    var delete = composer.rememberedValue()
                    if (deleteChanged || delete === empty) {
                        delete = NearbyAppRef6_1_8_1(1, model, VideosViewModel::class.java, "delete", "delete(Ljava/lang/String;)V", 0, 15.toByte())
                        composer.updateRememberedValue(delete)
                    }
                    // The state read at the start of this branch is passed in, so the section
                    // recomposes when that state changes.
                    VideoSection(value, true, Dispatcher(prepare as Function1<*, *>, publish as Function1<*, *>, cancelCompose as Function0<*>, delete as Function1<*, *>), composer, 56)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Shows another user's videos for the captured id, obtaining a view model per id from
            // the current ViewModelStoreOwner.
            20 -> {
                val id = this.first as Long?
                val application = this.second as NearbyApplication
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The key separates view models by id: id 42 gives "videos-42", and a null id
                    // gives "videos-null", so each id has its own instance in the owner's store.
                    val key = "videos-$id"
                    // The factory is given the id and application so the view model it creates is
                    // tied to this id.
                    val factory = Factory(id, application, 2.toByte())
                    // The owner is read from the composition local, so it is whichever owner the
                    // enclosing screen provides.
                    val owner: ViewModelStoreOwner? = LocalViewModelStoreOwner.getCurrent(composer)
                    // Without an owner it reports the message through `m$1` and returns null
                    // rather than Unit, so nothing after this point runs.
                    if (owner == null) {
                        `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$1`("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                        return null
                    }
                    // Default creation extras come from the owner only if it provides them;
                    // otherwise the empty extras are used.
                    val defaultExtras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty.INSTANCE
                    // Asking with the same key and owner on later compositions returns the same
                    // stored model.
                    val model = UtilsKt.viewModel(VideosViewModel::class, owner, key, factory, defaultExtras, composer) as VideosViewModel
                    // Collecting the model's uiState ties recomposition to new state emissions.
                    val state = Updater.collectAsState(model.uiState, composer)
                    val modelChanged = composer.changedInstance(model)
                    var effect = composer.rememberedValue()
                    // The effect block is remembered per model instance, so a new model gets a new
                    // block.
                    if (modelChanged || effect === empty) {
                        effect = `DiskLruCache$launchCleanup$1`(model, null, 3.toByte())
                        composer.updateRememberedValue(effect)
                    }
                    // Keyed on the model, so the coroutine is cancelled and started again only
                    // when the model changes.
                    Updater.LaunchedEffect(composer, model, effect as Function2<*, *, *>)
                    // Unlike branch 19, these four callbacks are fixed lambdas that do not capture
                    // the model.
                    val dispatcher = Dispatcher(`InstantKt$$ExternalSyntheticLambda0`(4.toByte()), `InstantKt$$ExternalSyntheticLambda0`(5.toByte()), ThemeLambda0(18.toByte()), `InstantKt$$ExternalSyntheticLambda0`(6.toByte()))
                    // Passes false where branch 19 passes true, with the current collected state.
                    VideoSection(state.value as VideosUiState, false, dispatcher, composer, 56)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Renders a text button whose click callback captures the chat view model and the
            // clear-history dialog state.
            21 -> {
                val model = this.first as ChatViewModel
                val showClear = this.second as MutableState<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Only the model instance is tested, so the remembered callback keeps the
                    // dialog state it captured when it was built.
                    val modelChanged = composer.changedInstance(model)
                    var clear = composer.rememberedValue()
                    if (modelChanged || clear === empty) {
                        // The callback is built once per model instance and stored for reuse on
                        // later compositions.
                        clear = MainActivityClearHistoryAction(model, showClear, 0.toByte())
                        composer.updateRememberedValue(clear)
                    }
                    // Only the click callback and the label content are passed; the trailing flag
                    // arguments leave the button's other parameters at their defaults.
                    MenuKt.TextButton(clear as Function0<*>, null, false, null, null, null, `lambda$623719299`, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Renders a text button whose click runs a selection action together with the captured
            // state.
            22 -> {
                val action = this.first as ChatSelectionActions
                val mutableState = this.second as MutableState<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Uses equality, so an equal action keeps the remembered click callback.
                    val actionChanged = composer.changed(action)
                    var onClick = composer.rememberedValue()
                    if (actionChanged || onClick === empty) {
                        // Each click callback captures the action and state, so both are read when
                        // the button is pressed rather than when it was composed.
                        onClick = ChatScreenLambda4(action, mutableState, 1.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    MenuKt.TextButton(onClick as Function0<*>, null, false, null, null, null, `_lambda$_1323900163`, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Reads the captures in the order the two-argument constructor stored them: the
            // function in second and the state in first.
            23 -> {
                // Swapping these casts would fail, since the constructor puts the Function0 in
                // second.
                val function0 = this.second as Function0<*>
                val mutableState2 = this.first as MutableState<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The click callback is rebuilt only when the function changes by equality.
                    val functionChanged = composer.changed(function0)
                    var onClick2 = composer.rememberedValue()
                    if (functionChanged || onClick2 === empty) {
                        // Shares ChatScreenLambda4 with branch 22 under a different selector,
                        // giving different click behavior.
                        onClick2 = ChatScreenLambda4(function0, mutableState2, 2.toByte())
                        composer.updateRememberedValue(onClick2)
                    }
                    MenuKt.TextButton(onClick2 as Function0<*>, null, false, null, null, null, `lambda$486003422`, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            // Restarts the map chooser dialog for the captured location with its captured
            // callback.
            24 -> {
                MapChooserDialog(this.first as SharedLocation, this.second as Function0<*>, arg1 as GapComposer, Updater.updateChangedFlags(49))
                unit
            }
            // Restarts a nearby-user row with the captured user data and click callback.
            25 -> {
                NearbyUserRow(this.first as NearbyUserResponse, this.second as Function0<*>, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            // Relies on the crossed storage of the three-argument constructor described above.
            26 -> {
                // second is passed first, restoring the constructor's argument order for
                // OnboardingScreen.
                OnboardingScreen(this.second as Function0<*>, this.first as Function0<*>, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            // Restarts a Point with the captured icon and text.
            27 -> {
                Point(this.first as ImageVector, this.second as String, arg1 as GapComposer, Updater.updateChangedFlags(1))
                unit
            }
            // Shows profile info rows for bio, phone, address and homepage, with only the homepage
            // row clickable.
            28 -> {
                val res = this.first as ProfileResponse
                val uriHandler = this.second as AndroidUriHandler
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Labels come from string resources, so they follow the device locale; the
                    // profile values are passed as they are, nullable ones included.
                    InfoRow(DpKt.getNotes(), AsyncImageKt.stringResource(R.string.field_bio, composer), res.bio, null, composer, 0, 8)
                    InfoRow(UtilsKt.getPhone(), AsyncImageKt.stringResource(R.string.field_phone, composer), res.phone, null, composer, 0, 8)
                    InfoRow(AsyncImageKt.getLocationOn(), AsyncImageKt.stringResource(R.string.field_address, composer), res.address, null, composer, 0, 8)
                    val rawHomepage = res.homepage
                    // Example: a present homepage that fails isValidHomepage is shown as null, the
                    // same as a missing one.
                    val homepage = if (rawHomepage != null && Tags.isValidHomepage(rawHomepage)) rawHomepage else null
                    val link: ImageVector = Trace.getLink()
                    val stringResource = AsyncImageKt.stringResource(R.string.field_homepage, composer)
                    var openHomepage: Function0<*>? = null
                    // Only a valid homepage gets a click action.
                    if (homepage == null) {
                        // The two cases use replace groups with different keys, so the remembered
                        // click callback exists only while a homepage is shown.
                        composer.startReplaceGroup(748531957)
                    } else {
                        // The empty group above and this one keep the group structure matching as
                        // a homepage appears or disappears.
                        composer.startReplaceGroup(748531958)
                        // The remembered opener is rebuilt when the scope, the handler instance or
                        // the homepage string changes.
                        val inputsChanged = composer.changed(ColumnScopeInstance.INSTANCE) or composer.changedInstance(uriHandler) or composer.changed(homepage)
                        var remembered = composer.rememberedValue()
                        if (inputsChanged || remembered === empty) {
                            remembered = MyProfileScreenLambda72(uriHandler, homepage, 0.toByte())
                            composer.updateRememberedValue(remembered)
                        }
                        // Set only in this case, so the last InfoRow gets null when there is no
                        // valid homepage.
                        openHomepage = remembered as Function0<*>
                    }
                    // Closes whichever replace group was opened above.
                    composer.end(false)
                    // The homepage row gets the opener, while the rows above pass null as their
                    // action.
                    InfoRow(link, stringResource, homepage, openHomepage, composer, 0, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            else -> {
                // Reached for every selector not handled above; it renders a text button whose
                // click captures the node chain and a state.
                val node = this.first as NodeChain
                val onRemove = this.second as MutableState<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                // Same changed-flag skip test as the other composable branches.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The click callback is rebuilt only when the node changes by equality; the
                    // state is captured as it was then.
                    val nodeChanged = composer.changed(node)
                    var onClick3 = composer.rememberedValue()
                    if (nodeChanged || onClick3 === empty) {
                        onClick3 = MyProfileScreenLambda23(node, onRemove, 3.toByte())
                        composer.updateRememberedValue(onClick3)
                    }
                    // Renders the button with the remembered click and a fixed label, leaving its
                    // other parameters at their defaults.
                    MenuKt.TextButton(onClick3 as Function0<*>, null, false, null, null, null, `lambda$1682284791`, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
        }
    }
}
