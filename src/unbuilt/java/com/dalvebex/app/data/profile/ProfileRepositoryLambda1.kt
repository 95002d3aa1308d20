/*
 * Packs many small two-argument function bodies into one class, picking the body by the byte given
 * at construction. Body 0 takes a profile cache entry and returns a copy with a zero fetch time.
 * Every other body treats the first argument as a GapComposer and the second as an Int change
 * mask, and draws one icon, one text, nothing, or one button through that composer. When
 * shouldExecute says no, a body calls skipToGroupEnd instead of drawing.
 */
package com.dalvebex.app.data.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MenuKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.unit.DpKt
import coil3.compose.AsyncImageKt
import coil3.network.internal.UtilsKt
import com.dalvebex.app.ui.theme.ThemeKtLambda0
import com.dalvebex.app.ui.update.UpdatePromptKt
import net.nearbyapp.R

/**
 * Shared two-argument lambda; [_lambda] selects the body: 0 marks a cache entry
 * stale, the rest render composable content with an explicit composer.
 */
class ProfileRepositoryLambda1(private val _lambda: Byte) : (Any?, Any?) -> Any {

    /**
     * The byte is widened to Int before matching; any value outside 0 to 28, negative ones
     * included, falls to the last branch, which shows the update_available_title text.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = when (_lambda.toInt()) {
        // Takes the same shape as the remapping function in ProfileRepository.expire: p1, the key,
        // is ignored and p2 must be an Entry. Only the timestamp changes, so the copy reads as
        // stale to getProfile while keeping the profile.
        0 -> { val entry = p2 as ProfileRepository.Entry; entry.copy(fetchedAtMillis = 0L) }
        // Composable bodies pass shouldExecute the lowest bit of the mask and whether its two low
        // bits differ from 2. Example: changed = 3 gives (1, true) and changed = 2 gives (0,
        // false). When the call returns false the body calls skipToGroupEnd and emits nothing.
        1 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(UtilsKt.getArrowBack(), AsyncImageKt.stringResource(R.string.back, scope), null, 0L, scope, 0, 12) } else scope.skipToGroupEnd() }
        // Text bodies differ only in the string resource they look up with scope; every other
        // argument to Text_Nvy7gAk, including the trailing 262142, is passed as it stands.
        2 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.chat_clear_title, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        3 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.chat_clear_message, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        // Icon bodies pass an image vector, a content description looked up through the same
        // composer, and fixed trailing arguments to Icon_ww6aTOc_2.
        4 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(DpKt.getClose(), AsyncImageKt.stringResource(R.string.cancel, scope), null, 0L, scope, 0, 12) } else scope.skipToGroupEnd() }
        5 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(UtilsKt.getArrowBack(), AsyncImageKt.stringResource(R.string.back, scope), null, 0L, scope, 0, 12) } else scope.skipToGroupEnd() }
        6 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.chat_delete_conversation_title, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        7 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.send_location_title, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        8 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.send_location_message, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        9 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.chat_delete_message, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        // Same text pattern, showing the message_hint string.
        10 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.message_hint, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        // Unlike the other icons, this one reads onSurfaceVariant from the ColorScheme that
        // scope.consume returns for LocalColorScheme and passes it as the tint. The last argument
        // is therefore 4 rather than 12.
        11 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(Icons.Rounded.AttachFile, AsyncImageKt.stringResource(R.string.attach_image, scope), null, (scope.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant, scope, 0, 4) } else scope.skipToGroupEnd() }
        // Empty body: when shouldExecute allows it, nothing is drawn and Unit is returned;
        // otherwise the group is skipped. Branches 15, 19, 22 and 27 behave the same.
        12 -> { val composer = p1 as GapComposer; val changed = p2 as Int; if (!composer.shouldExecute(changed and 1, changed and 3 != 2)) { composer.skipToGroupEnd() } else Unit }
        13 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.open_location_with, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        14 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.paste_image_title, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        15 -> { val composer = p1 as GapComposer; val changed = p2 as Int; if (!composer.shouldExecute(changed and 1, changed and 3 != 2)) { composer.skipToGroupEnd() } else Unit }
        // Same text pattern, showing the search_hint string.
        16 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.search_hint, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        // The Search icon gets a null content description and passes 48 as its first trailing
        // argument instead of 0.
        17 -> { val composer = p1 as GapComposer; val changed = p2 as Int; if (composer.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(Icons.Filled.Search, null, null, 0L, composer, 48, 12) } else composer.skipToGroupEnd() }
        // Same icon pattern with the QrCodeScanner image and the scan_qr description.
        18 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(Icons.Rounded.QrCodeScanner, AsyncImageKt.stringResource(R.string.scan_qr, scope), null, 0L, scope, 0, 12) } else scope.skipToGroupEnd() }
        19 -> { val composer = p1 as GapComposer; val changed = p2 as Int; if (!composer.shouldExecute(changed and 1, changed and 3 != 2)) { composer.skipToGroupEnd() } else Unit }
        20 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.delete_account_title, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        21 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.delete_account_message, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        22 -> { val composer = p1 as GapComposer; val changed = p2 as Int; if (!composer.shouldExecute(changed and 1, changed and 3 != 2)) { composer.skipToGroupEnd() } else Unit }
        23 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(UtilsKt.getArrowBack(), AsyncImageKt.stringResource(R.string.back, scope), null, 0L, scope, 0, 12) } else scope.skipToGroupEnd() }
        24 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.email_hint, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        // Same text pattern, showing the code_hint string.
        25 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.code_hint, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
        // Same icon pattern with the QrCode2 image and the my_qr_title description.
        26 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { IconKt.Icon_ww6aTOc_2(Icons.Rounded.QrCode2, AsyncImageKt.stringResource(R.string.my_qr_title, scope), null, 0L, scope, 0, 12) } else scope.skipToGroupEnd() }
        // The click lambda, ThemeKtLambda0(14), is created only when rememberedValue returns
        // Composer.Empty, then stored with updateRememberedValue. Later runs reuse that same
        // instance. It goes to MenuKt.TextButton together with
        // UpdatePromptKt.`_lambda$_2045631445` and the fixed integer arguments as they stand.
        27 -> { val composer = p1 as GapComposer; val changed = p2 as Int; if (!composer.shouldExecute(changed and 1, changed and 3 != 2)) { composer.skipToGroupEnd() } else Unit }
        28 -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { var value = scope.rememberedValue(); if (value == Composer.Empty) { value = ThemeKtLambda0(14.toByte()); scope.updateRememberedValue(value) }; MenuKt.TextButton(value as () -> Any?, null, false, null, null, null, UpdatePromptKt.`_lambda$_2045631445`, scope, 805306374, 510) } else scope.skipToGroupEnd() }
        else -> { val scope = p1 as GapComposer; val changed = p2 as Int; if (scope.shouldExecute(changed and 1, changed and 3 != 2)) { TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.update_available_title, scope), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, scope, 0, 0, 262142) } else scope.skipToGroupEnd() }
    }
}
