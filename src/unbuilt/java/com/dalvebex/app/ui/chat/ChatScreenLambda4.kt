/*
 * Bundles several unrelated no-argument callbacks into one class whose invoke picks a branch by
 * classId and casts the captured target and argument to the types that branch needs. The branches
 * cover chat UI actions, kotlinx.serialization enum descriptors and alternative-name maps, and
 * OkHttp HTTP/2 stream and settings handling. These actions include clearing a Boolean state
 * before running an action, flipping the profile's stealth mode, opening an update URL, and
 * storing or passing a state value. Branch 10 queues a new instance with classId 11, which lands
 * in the else branch and reports the merged settings to the listener.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.dalvebex.app.ui.chat

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.node.NodeChain
import com.dalvebex.app.data.chat.SharedLocation
import com.dalvebex.app.data.network.dto.VideoResponse
import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.data.update.AppUpdates.Prompt
import com.dalvebex.app.ui.profile.MyProfileUiState
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecodingException
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.internal.decodeCaseInsensitive
import kotlinx.serialization.json.internal.formatDecodingException
import kotlinx.serialization.json.internal.namingStrategy
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2Connection.ReaderRunnable
import okhttp3.internal.http2.Http2Stream
import okhttp3.internal.http2.Settings
import okhttp3.internal.platform.Platform

/**
 * target and argument are untyped, so callers must pair each classId with objects of the matching
 * types or the casts in invoke throw ClassCastException.
 */
internal class ChatScreenLambda4(
    private val target: Any?,
    private val argument: Any?,
    private val classId: Byte,
) : () -> Any? {
    /**
     * Any classId other than 0 to 10, including the 11 used by branch 10, runs the else branch.
     */
    override fun invoke(): Any? = when (this.classId.toInt()) {
        0 -> (target as (SharedLocation) -> Unit).invoke(argument as SharedLocation)
        1 -> {
            val actions = target as ChatSelectionActions
            (argument as MutableState<Boolean>).value = false
            actions.onDelete()
        }
        2 -> {
            val function = target as () -> Unit
            (argument as MutableState<Boolean>).value = false
            function()
        }
        3 -> {
            val chain = target as NodeChain
            val state = argument as MyProfileUiState
            (chain.innerCoordinator as (Boolean) -> Unit)(!state.stealthMode)
        }
        4 -> {
            val context = target as Context
            val prompt = argument as Prompt
            // A Context that is not an Activity turns this into a no-op, and the branch returns
            // Unit either way.
            val activity = context as? Activity
            if (activity != null) {
                AppUpdates.openUrl(activity, prompt.url)
            }
            Unit
        }
        5 -> {
            val response = target as VideoResponse
            (argument as MutableState<VideoResponse>).value = response
            Unit
        }
        // The state is read when invoke runs, so the callback gets the latest string rather than
        // the one current at construction.
        6 -> (target as (String) -> Unit)((argument as MutableState<String>).value)
        7 -> {
            val serializer = target as EnumSerializer<*>
            val serialName = argument as String
            val values = serializer.values
            // The descriptor is sized from the enum's constants, and each name is added as a
            // non-optional element in declaration order, so element index i matches values[i].
            val descriptor: PluginGeneratedSerialDescriptor = EnumDescriptor(serialName, values.size)
            for (value in values) {
                descriptor.addElement(value.name, false)
            }
            descriptor
        }
        8 -> {
            // Maps every alternative name (@JsonNames, lowercased enum or naming-strategy name) to the
            // index of its element
            val descriptor = target as SerialDescriptor
            val json = argument as Json
            val map = LinkedHashMap<String, Int>()
            val useLowercaseEnums = json.decodeCaseInsensitive(descriptor)
            val strategy = descriptor.namingStrategy(json)
            val elementsCount = descriptor.elementsCount
            for (i in 0 until elementsCount) {
                // singleOrNull gives null when an element has no JsonNames annotation or has more
                // than one, and such elements add no @JsonNames names. Case-insensitive enums claim
                // every name lowercased, and a naming strategy claims its name for each property.
                val elementName = when {
                    useLowercaseEnums -> descriptor.getElementName(i).lowercase()
                    strategy != null -> strategy.serialNameForJson(descriptor, i, descriptor.getElementName(i))
                    else -> null
                }
                val jsonNames = descriptor.getElementAnnotations(i).filterIsInstance<JsonNames>().singleOrNull()
                    ?.names.orEmpty().map { if (useLowercaseEnums) it.lowercase() else it } + listOfNotNull(elementName)
                if (jsonNames.isNotEmpty()) {
                    for (alternateName in jsonNames) {
                        val elementKind = if (descriptor.kind == SerialKind.ENUM) "enum value" else "property"
                        // A name claimed twice fails, whether by two elements or listed twice on
                        // one element; for example, name 'a' on elements 0 and 1 throws while
                        // element 1 is processed.
                        if (map.containsKey(alternateName)) {
                            val message = "The suggested name '$alternateName' for $elementKind ${descriptor.getElementName(i)} is already one of the names for $elementKind ${descriptor.getElementName(map.getValue(alternateName))} in $descriptor"
                            throw JsonDecodingException(formatDecodingException(message, null, -1, null, null), null)
                        }
                        map.put(alternateName, i)
                    }
                }
            }
            // Descriptors without any alternative names get emptyMap instead of the allocated
            // LinkedHashMap.
            if (map.isEmpty()) emptyMap<String, Int>() else map
        }
        9 -> {
            val connection = target as Http2Connection
            val stream = argument as Http2Stream
            // A listener IOException is logged and the stream is closed with PROTOCOL_ERROR, and
            // an IOException from that close is dropped, so neither reaches the caller.
            try {
                connection.listener.onStream(stream)
            } catch (e: IOException) {
                Platform.get().log("Http2Connection.Listener failure for ${connection.connectionName}", Platform.INFO, e)
                try {
                    stream.close(ErrorCode.PROTOCOL_ERROR, e)
                } catch (ignored: IOException) {
                }
            }
            Unit
        }
        10 -> {
            val runnable = target as ReaderRunnable
            val settings = argument as Settings
            // ref carries the merged settings out of the locked section into the ack and into the
            // queued classId 11 callback.
            val ref = Ref.ObjectRef<Settings>()
            val connection = runnable.`this$0` as Http2Connection
            var delta = 0L
            var streamsToNotify: Array<Http2Stream>? = null
            // The writer lock is taken before the connection lock and still held for the ack, so
            // the ack is written under the same lock that guarded the update.
            synchronized(connection.writer) {
                synchronized(connection) {
                    // Received settings are laid over the current peer settings
                    val peerSettings = connection.peerSettings
                    val merged = Settings()
                    // Only indexes 0 to 9 are copied, and bit i of set marks index i as present;
                    // for example, set 0b101 copies indexes 0 and 2.
                    for (i in 0 until 10) {
                        if (((1 shl i) and peerSettings.set) != 0) {
                            merged.set(i, peerSettings.values[i])
                        }
                    }
                    // Received values are applied second, so they override the current ones for
                    // any index present in both.
                    for (i in 0 until 10) {
                        if (((1 shl i) and settings.set) != 0) {
                            merged.set(i, settings.values[i])
                        }
                    }
                    ref.element = merged
                    // For example, a current initial window of 65535 and a merged one of 100000
                    // give a delta of 34465, which is added to every stream's writeBytesMaximum
                    // below.
                    delta = merged.initialWindowSize.toLong() - peerSettings.initialWindowSize
                    if (delta != 0L && !connection.streams.isEmpty()) {
                        // Streams are copied under the connection lock so their windows can be
                        // adjusted after it is released.
                        streamsToNotify = connection.streams.values.toTypedArray()
                    }
                    connection.peerSettings = ref.element
                    // The listener is notified asynchronously through the queue by a classId 11
                    // instance that runs the else branch.
                    connection.settingsListenerQueue.execute(
                        "${connection.connectionName} onSettings",
                        block = ChatScreenLambda4(connection, ref, 11) as () -> Unit,
                    )
                }
                try {
                    connection.writer.applyAndAckSettings(ref.element)
                } catch (e: IOException) {
                    val code = ErrorCode.PROTOCOL_ERROR
                    connection.close(code, code, e)
                }
            }
            // Windows are adjusted outside the connection and writer locks, each one under its own
            // stream's monitor.
            streamsToNotify?.let { streams ->
                for (stream in streams) {
                    synchronized(stream) {
                        stream.writeBytesMaximum += delta
                        // Only a growing window wakes threads waiting on the stream, while a
                        // negative delta just lowers the allowance.
                        if (delta > 0L) {
                            (stream as java.lang.Object).notifyAll()
                        }
                    }
                }
            }
            Unit
        }
        else -> {
            // Runs on the settings listener queue, where ref.element holds the merged settings
            // that branch 10 stored.
            val connection = target as Http2Connection
            val ref = argument as Ref.ObjectRef<Settings>
            connection.listener.onSettings(connection, ref.element)
            Unit
        }
    }
}
