/*
 * Compares two values with one of twenty-two orderings, picked by classId, where 0 through 20 each
 * have a branch and any other value falls to the last one. Each branch casts both arguments to the
 * type it expects, so an instance must only be given values of that type or the cast throws
 * ClassCastException. Branch 9 builds new instances with classId 12 and 13 to pick the best track
 * in each group, so those two branches must keep their meaning. Most branches return at once; only
 * the last two store their answer in returned, which is read at the end.
 */
package androidx.compose.ui.node

import androidx.compose.foundation.lazy.layout.LazyLayoutMeasuredItem
import androidx.compose.foundation.lazy.layout.PriorityTask
import androidx.compose.runtime.Invalidation
import androidx.media3.common.Format
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.`DefaultTrackSelector$AudioTrackInfo`
import androidx.media3.exoplayer.trackselection.`DefaultTrackSelector$ImageTrackInfo`
import androidx.media3.exoplayer.trackselection.`DefaultTrackSelector$TextTrackInfo`
import androidx.media3.exoplayer.trackselection.`DefaultTrackSelector$VideoTrackInfo`
import androidx.media3.exoplayer.upstream.`SlidingPercentile$Sample`
import androidx.media3.extractor.metadata.mp4.`SlowMotionData$Segment`
import androidx.media3.extractor.text.cea.`Cea708Decoder$Cea708CueInfo`
import androidx.media3.extractor.text.webvtt.WebvttCueInfo
import androidx.media3.extractor.text.webvtt.`WebvttCueParser$Element`
import androidx.media3.ui.`SpannedToHtmlConverter$SpanInfo`
import com.google.common.collect.ComparisonChain
import com.google.common.collect.`ComparisonChain$1`
import java.util.Collections

/**
 * classId is set once at construction, so a given instance always applies the same ordering.
 */
public class `LayoutNode$$ExternalSyntheticLambda1`(@JvmField val classId: Byte) : Comparator<Any?> {
    public final override fun compare(o1: Any?, o2: Any?): Int {
        // Assigned only by branch 20 and the last branch; every other branch returns before
        // reaching the final return.
        var returned: Int

        when (classId.toInt()) {
            0 -> {
                val node = o1 as LayoutNode
                val other = o2 as LayoutNode

                // Lower zIndex sorts first. Nodes with equal zIndex fall back to place order, so
                // siblings on one layer keep the order in which they were placed.
                val zIndex =
                    node.layoutDelegate.measurePassDelegate.zIndex
                val otherZIndex =
                    other.layoutDelegate.measurePassDelegate.zIndex
                return if (zIndex == otherZIndex) {
                    node.`getPlaceOrder$ui`().compareTo(other.`getPlaceOrder$ui`())
                } else {
                    zIndex.compareTo(otherZIndex)
                }
            }

            1 -> {
                val task = o1 as PriorityTask
                val other = o2 as PriorityTask
                // The operands are swapped, so higher priority sorts first: priorities 2 and 5
                // give 5.compareTo(2) = 1, putting the priority-2 task after the priority-5 one.
                return other.priority.compareTo(task.priority)
            }

            2 -> {
                val item = o1 as LazyLayoutMeasuredItem
                val other = o2 as LazyLayoutMeasuredItem
                // Ascending by index.
                return item.index.compareTo(other.index)
            }

            3 -> {
                val invalidation = o1 as Invalidation
                val other = o2 as Invalidation
                // Ascending by location.
                return invalidation.location.compareTo(other.location)
            }

            4 -> {
                val range = o1 as IntRange
                val other = o2 as IntRange
                // Ranges are ordered by last - first, narrowest first: 3..7 has span 4 and 0..10
                // has span 10, giving -6.
                val span = range.last - range.first
                val otherSpan = other.last - other.first
                return span - otherSpan
            }

            5 -> {
                val bytes = o1 as ByteArray
                val other = o2 as ByteArray

                // Length decides before content, so any shorter array sorts first. Arrays of equal
                // length are compared byte by byte as signed values, and the first difference
                // decides: [1, 2] against [1, 5] gives -3. Equal contents give 0.
                return if (bytes.size == other.size) {
                    for (i in bytes.indices) {
                        if (bytes[i] != other[i]) return bytes[i] - other[i]
                    }
                    0
                } else bytes.size - other.size
            }

            6 -> {
                val format = o1 as Format
                val other = o2 as Format
                // Descending bitrate: the format with the higher bitrate sorts first.
                return other.bitrate - format.bitrate
            }

            7 -> {
                val value = o1 as Int
                val other = o2 as Int

                // Unset values sort before every set value.
                if (value == Format.NO_VALUE) {
                    return if (other == Format.NO_VALUE) {
                        0
                    } else -1
                } else if (other == Format.NO_VALUE) {
                    return 1
                }

                // Once both values are set, the order is ascending by difference, so 3 against 7
                // gives -4.
                return value - other
            }

            8 -> {
                val tracks = o1 as List<*>
                val otherTracks = o2 as List<*>
                // Only the first element of each list is read, so both lists must be non-empty.
                // Groups are ordered by that track's pixel count, ascending.
                val imageTrack = tracks[0] as `DefaultTrackSelector$ImageTrackInfo`
                val otherImageTrack = otherTracks[0] as `DefaultTrackSelector$ImageTrackInfo`
                return imageTrack.pixelCount.compareTo(otherImageTrack.pixelCount)
            }

            9 -> {
                val tracks = o1 as List<*>
                val otherTracks = o2 as List<*>
                // Collections.max throws on an empty list. It picks each group's best track by
                // branch 12's non-quality preferences.
                val bestTrack = Collections.max(
                    tracks,
                    `LayoutNode$$ExternalSyntheticLambda1`(12.toByte())
                ) as `DefaultTrackSelector$VideoTrackInfo`
                val otherBestTrack = Collections.max(
                    otherTracks,
                    `LayoutNode$$ExternalSyntheticLambda1`(12.toByte())
                ) as `DefaultTrackSelector$VideoTrackInfo`
                // The chain starts from the preference comparison of the two best tracks. Group
                // size breaks a tie, with more tracks comparing greater. After that, the best
                // tracks chosen by branch 13 are compared under branch 13. The first nonzero step
                // decides.
                return `ComparisonChain$1`.classify(
                    `DefaultTrackSelector$VideoTrackInfo`.compareNonQualityPreferences(bestTrack, otherBestTrack)
                )
                    .compare(tracks.size, otherTracks.size)
                    .compare(
                        Collections.max(
                            tracks,
                            `LayoutNode$$ExternalSyntheticLambda1`(13.toByte())
                        ) as `DefaultTrackSelector$VideoTrackInfo`,
                        Collections.max(
                            otherTracks,
                            `LayoutNode$$ExternalSyntheticLambda1`(13.toByte())
                        ) as `DefaultTrackSelector$VideoTrackInfo`,
                        `LayoutNode$$ExternalSyntheticLambda1`(13.toByte())
                    )
                    .result()
            }

            10 -> {
                @Suppress("UNCHECKED_CAST")
                val tracks = o1 as List<`DefaultTrackSelector$AudioTrackInfo`>
                @Suppress("UNCHECKED_CAST")
                val otherTracks = o2 as List<`DefaultTrackSelector$AudioTrackInfo`>
                // Each group's best track is chosen by the natural order of AudioTrackInfo, and
                // the two winners are then compared the same way. An empty list makes
                // Collections.max throw.
                val bestTrack = Collections.max(tracks)
                val otherBestTrack = Collections.max(otherTracks)
                return bestTrack.compareTo(otherBestTrack)
            }

            11 -> {
                val tracks = o1 as List<*>
                val otherTracks = o2 as List<*>
                // As with image tracks, only the first element counts, so an empty list throws.
                val textTrack =
                    tracks[0] as `DefaultTrackSelector$TextTrackInfo`
                val otherTextTrack =
                    otherTracks[0] as `DefaultTrackSelector$TextTrackInfo`
                return textTrack.compareTo(otherTextTrack)
            }

            12 -> {
                val info = o1 as `DefaultTrackSelector$VideoTrackInfo`
                val other = o2 as `DefaultTrackSelector$VideoTrackInfo`
                return `DefaultTrackSelector$VideoTrackInfo`.compareNonQualityPreferences(info, other)
            }

            13 -> {
                val info = o1 as `DefaultTrackSelector$VideoTrackInfo`
                val other = o2 as `DefaultTrackSelector$VideoTrackInfo`

                // The ordering is chosen from info's flags alone. When info is within both limits,
                // larger values rank higher; otherwise the reversed ordering makes smaller pixel
                // counts and bitrates rank higher.
                val formatOrdering =
                    if (info.isWithinMaxConstraints && info.isWithinRendererCapabilities) DefaultTrackSelector.FORMAT_VALUE_ORDERING
                    else DefaultTrackSelector.FORMAT_VALUE_ORDERING.reverse()

                // Pixel count is compared first, and bitrate only breaks a tie.
                return ComparisonChain.ACTIVE
                    .compare(
                        info.pixelCount,
                        other.pixelCount,
                        formatOrdering
                    )
                    .compare(
                        info.bitrate,
                        other.bitrate,
                        formatOrdering
                    )
                    .result()
            }

            14 -> {
                val sample = o1 as `SlidingPercentile$Sample`
                val other = o2 as `SlidingPercentile$Sample`
                // Ascending by index, computed by subtraction.
                return sample.index - other.index
            }

            15 -> {
                val sample = o1 as `SlidingPercentile$Sample`
                val other = o2 as `SlidingPercentile$Sample`
                // Ascending by value.
                return sample.value.compareTo(other.value)
            }

            16 -> {
                val segment: `SlowMotionData$Segment` = o1 as `SlowMotionData$Segment`
                val other: `SlowMotionData$Segment` = o2 as `SlowMotionData$Segment`
                // Segments sort by start time, then end time, then speedDivisor; each later field
                // only breaks ties.
                return ComparisonChain.ACTIVE
                    .compare(
                        segment.startTimeMs.toLong(),
                        other.startTimeMs.toLong()
                    )
                    .compare(
                        segment.endTimeMs.toLong(),
                        other.endTimeMs.toLong()
                    )
                    .compare(
                        segment.speedDivisor,
                        other.speedDivisor
                    )
                    .result()
            }

            17 -> {
                val cueInfo: `Cea708Decoder$Cea708CueInfo` = o1 as `Cea708Decoder$Cea708CueInfo`
                val other: `Cea708Decoder$Cea708CueInfo` = o2 as `Cea708Decoder$Cea708CueInfo`
                // The operands are swapped, so the cue with the higher priority sorts first.
                return Integer.valueOf(other.priority).compareTo(cueInfo.priority)
            }

            18 -> {
                val element: `WebvttCueParser$Element` = o1 as `WebvttCueParser$Element`
                val other: `WebvttCueParser$Element` = o2 as `WebvttCueParser$Element`
                // Elements are ordered by where their start tag sits, earliest first.
                val start: Int =
                    element.startTag.position
                val another: Int =
                    other.startTag.position
                return start.compareTo(another)
            }

            19 -> {
                val cueInfo: WebvttCueInfo = o1 as WebvttCueInfo
                val other: WebvttCueInfo = o2 as WebvttCueInfo
                // Cues sort by start time, ascending.
                return cueInfo.startTimeUs
                    .compareTo(other.startTimeUs)
            }

            20 -> {
                val spanInfo: `SpannedToHtmlConverter$SpanInfo` = o1 as `SpannedToHtmlConverter$SpanInfo`
                val other: `SpannedToHtmlConverter$SpanInfo` = o2 as `SpannedToHtmlConverter$SpanInfo`
                // Spans ending later sort first. Ties are broken by opening tag, then by closing
                // tag, both ascending.
                returned = Integer.valueOf(other.end)
                    .compareTo(spanInfo.end)
                if (returned == 0) {
                    returned = spanInfo.openingTag
                        .compareTo(other.openingTag)
                    if (returned == 0) {
                        returned = spanInfo.closingTag
                            .compareTo(other.closingTag)
                    }
                }
            }

            else -> {
                val spanInfo: `SpannedToHtmlConverter$SpanInfo` = o1 as `SpannedToHtmlConverter$SpanInfo`
                val other: `SpannedToHtmlConverter$SpanInfo` = o2 as `SpannedToHtmlConverter$SpanInfo`
                // Reached for classId 21 and any other unlisted value. Spans starting later sort
                // first, and ties are broken by opening tag, then closing tag, both descending
                // because the operands are swapped.
                returned = Integer.valueOf(other.start)
                    .compareTo(spanInfo.start)
                if (returned == 0) {
                    returned = other.openingTag
                        .compareTo(spanInfo.openingTag)
                    if (returned == 0) {
                        returned = other.closingTag
                            .compareTo(spanInfo.closingTag)
                    }
                }
            }
        }

        // Only the last two branches reach this line.
        return returned
    }
}
