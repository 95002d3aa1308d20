/*
 * The bottom bar's tabs, each with its icon and label.
 */
package com.dalvebex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.People
import androidx.compose.ui.graphics.vector.ImageVector
import net.nearbyapp.R

/** A top-level screen of the app. */
enum class NearbyTab(val icon: ImageVector, val labelRes: Int) {
    Nearby(Icons.Rounded.People, R.string.tab_nearby),
    Chat(Icons.Rounded.ChatBubble, R.string.tab_chat),
    Profile(Icons.Rounded.AccountCircle, R.string.tab_profile),
}
