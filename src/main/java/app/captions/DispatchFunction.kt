/*
 * Wraps many unrelated small callbacks in one no-argument function object: the numeric kind picks
 * a branch, and that branch casts the two untyped operands, target and value, to the types it
 * expects. Nothing is shared between calls, so each invocation depends only on the stored kind and
 * operands. Callers must pair each kind with operands of the matching types, or the casts in
 * invoke throw ClassCastException. Side-effect branches return Unit, and the rest return a
 * computed value. Any kind without its own branch, including kind 0 and negative numbers, falls to
 * the final branch, which builds a list item.
 */
package app.captions

import analytics.Analytics
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.textclassifier.TextClassification
import androidx.core.content.edit
import account.login.AuthManager
import collection.HashSetStorage
import dictionary.DictionaryViewModel
import dictionary.WordEntry
import flow.ItemConsumer
import focus.FocusOwner
import focus.FocusOwnerImpl
import geometry.PackedOffset
import gesture.CallbackNode
import inspect.CompositionLookup
import inspect.SlotLocation
import items.ItemData
import items.ItemScope
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import layout.Coordinates
import layout.LayoutLocals
import list.ListItem
import modifier.ModifierNode
import modifier.OutlineNode
import node.NodeDrawScope
import node.currentValueOf
import platform.ActivityOptionsHelper
import platform.LinkOpener
import position.PositionEvent
import position.PositionProvider
import runtime.ElementSink
import runtime.MutableValue
import runtime.ScopeEntry
import runtime.slotAnchor
import selection.SelectionController
import selection.SelectionHandle
import settings.AppPreferences
import settings.ListLayout
import settings.SubtitleColor
import settings.SubtitleMode
import settings.SubtitleSize
import text.AnnotationRange
import text.LinkTarget
import text.StyledText
import text.UrlLinkTarget
import textfield.TextTransformCache
import textfield.TextTransformScope
import textinput.EditorValue
import tooling.collectSlotInfo
import trackselection.SelectorParameters
import trackselection.SelectorParametersBuilder
import tracks.TrackOverride
import ui.AudioTrackOption
import app.player.PlayerViewModel
import app.player.AudioOption
import app.player.selectAudioTrack
import ui.SearchFilter
import ui.SearchViewModel
import app.player.SubtitleSettings
import ui.ToastEvent
import unit.PixelSize
import util.roundToPixels

/** Runs one of several small actions, chosen by [kind], on [target] and [value]. */
class DispatchFunction(
    val kind: Int, val target: Any?, val value: Any?,
) : () -> Any? {

    /**
     * Yields a kind 3 instance with the range as target and the opener as value, and the cache
     * argument is not stored.
     */
    constructor(cache: TextTransformCache?, range: AnnotationRange<*>, opener: LinkOpener) :
        this(3, range, opener)

    /**
     * Yields a kind 20 instance, so invoking it launches the block in the given scope.
     */
    constructor(scope: CoroutineScope, block: suspend () -> Unit) : this(20, scope, block)

    override fun invoke(): Any? {
        return when (kind) {

            1 -> {
                val currentPlatformLocationState = target as EditorValue
                val platformLocationActionSink = value as MutableValue<EditorValue>
                // Only selection or composition changes are pushed into the holder, so a value
                // that differs only in text leaves the holder untouched.
                if (currentPlatformLocationState.selection != platformLocationActionSink.value.selection ||
                    currentPlatformLocationState.composition != platformLocationActionSink.value.composition
                ) {
                    platformLocationActionSink.value = currentPlatformLocationState
                }
                Unit
            }

            2 -> {
                // A null cache returns the passed-in text unchanged.
                val snapshot = target as TextTransformCache?
                var consumed = value as StyledText?
                if (snapshot != null) {
                    val entries = snapshot.transforms
                    // Transforms run in list order on one shared scope, each seeing the previous
                    // one's output, and an empty list keeps the cached text as it is.
                    val updated = if (entries.isEmpty()) {
                        snapshot.text
                    } else {
                        val scope = TextTransformScope(snapshot.text)
                        for (i in 0 until entries.size) {
                            entries[i](scope)
                        }
                        scope.text
                    }
                    // The result is written back into the cache, so a later invocation starts from
                    // the already transformed text.
                    snapshot.text = updated
                    // A null transform result keeps the caller's text as the return value.
                    if (updated != null) consumed = updated
                }
                consumed
            }

            3 -> {
                val stoppedSnapshot = target as AnnotationRange<*>
                val accessibilityActionResultReceiver = value as LinkOpener
                // Throws if the annotated item is not a LinkTarget, and only URL targets are acted
                // on, so other link kinds do nothing.
                val snapshotController = stoppedSnapshot.item as LinkTarget
                if (snapshotController is UrlLinkTarget) {
                    try {
                        accessibilityActionResultReceiver.open(snapshotController.url)
                    } catch (e: IllegalArgumentException) {
                        // Links that cannot be opened are ignored.
                    }
                }
                Unit
            }

            4 -> {
                // Hands the string straight to the setter.
                val setter = target as (String) -> Unit
                val updatedModels = value as String
                setter(updatedModels)
                Unit
            }

            5 -> {
                val prefs = target as AppPreferences
                val showGestureHint = value as MutableValue<Boolean>
                showGestureHint.value = false
                // The flag is persisted under the "seenGestureHint" key as well as hidden in
                // memory, so the hint stays dismissed after restart.
                prefs.prefs.edit { putBoolean("seenGestureHint", true) }
                Unit
            }

            6 -> {
                val activity = target as PlayerViewModel
                val editing = value as MutableValue<Boolean>
                editing.value = false
                // Editing mode is closed before sign-out, and a fixed toast message is shown
                // afterwards.
                AuthManager.signOut("player")
                activity.showToast(ToastEvent("از حساب لوما خارج شدی"))
                Unit
            }

            // Kind 7's body (audio track choice) moved to app.player.selectAudioTrack.
            7 -> selectAudioTrack(target as PlayerViewModel, value as AudioOption)

            8 -> {
                val subtitleSettings = target as SubtitleSettings
                val size = value as SubtitleSize
                // Kinds 8 and 9 update the settings unconditionally and record no analytics event.
                subtitleSettings.update(size = size)
                Unit
            }

            9 -> {
                val subtitleSettings = target as SubtitleSettings
                val mode = value as SubtitleMode
                subtitleSettings.update(mode = mode)
                Unit
            }

            10 -> {
                val subtitleSettings = target as SubtitleSettings
                val listLayout = value as ListLayout
                // The update and its analytics event happen only on a real change, so picking the
                // current layout again logs nothing.
                if (subtitleSettings.listLayoutState.value != listLayout) {
                    subtitleSettings.update(listLayout = listLayout)
                    Analytics.capture(
                        "player_list_layout_changed",
                        mapOf("layout" to listLayout.key)
                    )
                }
                Unit
            }

            11 -> {
                val subtitleSettings = target as SubtitleSettings
                val subtitleColor = value as SubtitleColor
                // Same change guard as kind 10, but compared against the settings' current colour
                // property.
                if (subtitleSettings.subtitleColor != subtitleColor) {
                    subtitleSettings.update(color = subtitleColor)
                    Analytics.capture(
                        "player_subtitle_color_changed",
                        mapOf("color" to subtitleColor.key)
                    )
                }
                Unit
            }

            // Switches the search view model to the chosen filter.
            12 -> {
                (target as SearchViewModel).selectEngine(value as SearchFilter)
                Unit
            }

            13 -> {
                val focusOwner = target as FocusOwner
                val creditsViewModel = value as SearchViewModel
                (focusOwner as FocusOwnerImpl).clearFocus(8, false, true)
                creditsViewModel.search()
                Unit
            }

            14 -> {
                val term = target as DictionaryViewModel
                val query = value as String
                // The lookup is launched in the view model's scope, so invoke returns before it
                // finishes.
                term.scope.launch { term.lookUp(query) }
                Unit
            }

            15 -> {
                val wordToAdd = target as DictionaryViewModel
                val selectedWordEntry = value as WordEntry
                // Queues the entry's headword with the current UK accent setting.
                wordToAdd.speaker.add(selectedWordEntry.headword, wordToAdd.ukAccent.value)
                Unit
            }

            16 -> {
                val widthSpec = target as Ref.ObjectRef<Any?>
                val nextSpec = value as () -> Any?
                widthSpec.element = nextSpec()
                Unit
            }

            17 -> {
                val heightSpec = target as PositionProvider
                val availableHeight = value as () -> Coordinates
                // Returns the provider's position for the supplied coordinates, rounded to pixels.
                roundToPixels(heightSpec.positionIn(availableHeight()))
            }

            18 -> {
                val constraints = target as CallbackNode
                val padding = value as PositionEvent
                // Forwards the event to the node's callback.
                constraints.callback(padding)
                Unit
            }

            19 -> {
                val outputBuffer = target as Context
                val builder = value as TextClassification
                // The request code is the text's hash, or 0 when there is no text, so the same
                // text maps to the same PendingIntent and FLAG_UPDATE_CURRENT refreshes its
                // contents.
                val action = builder.text?.hashCode() ?: 0
                val action1 = PendingIntent.getActivity(
                    outputBuffer,
                    action,
                    builder.intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // On API 34 and above the intent is sent with options allowing a background
                // activity start, and a cancelled intent is only logged. Below 34 a
                // CanceledException is not caught and reaches the caller.
                if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        action1.send(ActivityOptionsHelper.allowBackgroundStart(ActivityOptions.makeBasic()).toBundle())
                    } catch (e: PendingIntent.CanceledException) {
                        Log.e("TextClassification", "error sending pendingIntent: $action1 error: $e")
                    }
                } else {
                    action1.send()
                }
                Unit
            }

            20 -> {
                val viewHolder = target as CoroutineScope
                val repository = value as suspend () -> Unit
                // Starts the suspend block in the given scope and returns without waiting for it.
                viewHolder.launch(start = CoroutineStart.DEFAULT) { repository() }
                Unit
            }

            21 -> {
                val currentSelector = target as SelectionController
                // Packed size of the area in use: width in the upper 32 bits, height in the lower
                // 32.
                val action = (value as MutableValue<PixelSize>).value.packedValue
                val action1 = currentSelector.currentDragPosition
                // Packed unspecified offset unless a position can be computed below.
                var tree = 9205357640488583168L
                if (action1 != null) {
                    val dragPosition = action1.packedValue
                    val shownText = currentSelector.transformedText
                    if (shownText != null && shownText.text.length != 0) {
                        val handle = currentSelector.draggingHandle.value
                        if (handle != null) {
                            // The packed selection holds its start in the upper 32 bits and its
                            // end in the lower 32, so the dragged handle picks which offset
                            // anchors the line.
                            val x_ = when (handle) {
                                SelectionHandle.Cursor, SelectionHandle.SelectionStart ->
                                    (currentSelector.fieldValue.selection.packedValue shr 32).toInt()
                                SelectionHandle.SelectionEnd ->
                                    (currentSelector.fieldValue.selection.packedValue and 0xffffffffL).toInt()
                            }
                            val textLayout = currentSelector.state?.layoutResult
                            if (textLayout != null) {
                                val fieldState = currentSelector.state
                                if (fieldState != null) {
                                    val originalText = fieldState.textDelegate.text
                                    if (originalText != null) {
                                        // The handle offset is mapped into transformed text and
                                        // clamped to the delegate text's length, so an
                                        // out-of-range offset still names a valid line.
                                        val textLength = currentSelector.offsetMapping.originalToTransformed(x_)
                                            .coerceIn(0, originalText.text.length)
                                        // The drag's x coordinate is the float stored in the upper
                                        // 32 bits of the packed inner position.
                                        val xPosition = Float.fromBits((textLayout.toInnerCoordinates(dragPosition) shr 32).toInt())
                                        val layoutResult = textLayout.value
                                        val paragraph = layoutResult.multiParagraph
                                        val host = paragraph.lineForOffset(textLength)
                                        val lineLeft = layoutResult.lineLeft(host)
                                        val lineRight = layoutResult.lineRight(host)
                                        // Takes min and max because the line's left edge can lie
                                        // right of its right edge. Example: with width 200 and a
                                        // line spanning 0 to 220, a drag at x 350 clamps to 220, a
                                        // distance of 130 beyond the 100 threshold, so the result
                                        // stays unspecified.
                                        val xPosition4 = xPosition.coerceIn(
                                            Math.min(lineLeft, lineRight),
                                            Math.max(lineLeft, lineRight)
                                        )
                                        // Stay on the line unless the drag moved more than half the width away.
                                        if (action == 0L ||
                                            !(Math.abs(xPosition - xPosition4) > (action shr 32).toInt() / 2)
                                        ) {
                                            val lineTop = paragraph.lineTop(host)
                                            val lineCenter = (paragraph.lineBottom(host) - lineTop) / 2 + lineTop
                                            // Packs the clamped x into the upper bits and the
                                            // line's vertical centre into the lower bits: a line
                                            // from top 40 to bottom 60 gives a centre of 50.
                                            tree = (xPosition4.toRawBits().toLong() shl 32) or
                                                (lineCenter.toRawBits().toLong() and 0xffffffffL)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Returns the unspecified offset whenever any input above is missing or the drag
                // strayed too far from the line.
                PackedOffset(tree)
            }

            22 -> {
                val caretVisitor = target as HashSetStorage
                val result = value as ElementSink
                val positionsList = caretVisitor.elements
                val positionsArray = caretVisitor.metadata
                // A metadata array with fewer than two words leaves maxDigits negative, and
                // nothing is visited.
                val maxDigits = positionsArray.size - 2
                if (maxDigits >= 0) {
                    var slotIndex = 0
                    while (true) {
                        var xorVec = positionsArray[slotIndex]
                        // Skip metadata words whose eight slots are all empty or deleted.
                        if ((((xorVec.inv() shl 7) and xorVec) and -9187201950435737472L
                                    ) != -9187201950435737472L
                        ) {
                            // Evaluates to 7 only on the final word (slotIndex equal to maxDigits)
                            // and to 8 otherwise. Example: with three metadata words, word 0 scans
                            // 8 slots and word 1 scans 7.
                            val slotEndIndex = 8 - (slotIndex - maxDigits).inv().ushr(31)
                            for (en in 0 until slotEndIndex) {
                                // A byte with its high bit clear marks a full slot, whose element
                                // index is the word index times 8 plus the byte position.
                                if ((xorVec and 0xffL) < 128L) {
                                    val entityIndex = (slotIndex shl 3) or en
                                    result.accept(positionsList[entityIndex])
                                }
                                // Moves the next slot's control byte into the low 8 bits.
                                xorVec = xorVec shr 8
                            }
                            // A shortened final word ends the scan straight away.
                            if (slotEndIndex != 8) break
                        }
                        // Also stops after the final word when it was skipped as all empty.
                        if (slotIndex == maxDigits) break
                        slotIndex++
                    }
                }
                Unit
            }

            23 -> {
                val measurementField = target as CompositionLookup
                val measurePolicy = value
                val oldSubcomposeLayoutState = measurementField.composition
                val state = oldSubcomposeLayoutState.slotTable
                var location: SlotLocation? = null
                var value: Collection<Any?> = emptyList()
                // Nothing is searched while the composition is not tracking, so the result is an
                // empty list.
                if (oldSubcomposeLayoutState.isTracking) {
                    val reader = state.openReader()
                    try {
                        var group = 0
                        // Groups are scanned in order, checking each group's object key before its
                        // slots, and the first match wins.
                        search@ while (group < state.groupsSize) {
                            // A group or slot matches when it is the target or an entry wrapping it.
                            if (reader.hasObjectKey(group)) {
                                val key = reader.objectKey(group)
                                if (key === measurePolicy || (key as? ScopeEntry)?.owner === measurePolicy) {
                                    location = SlotLocation(group, null)
                                    break
                                }
                            }
                            val groups = reader.groups
                            val slotStart = slotAnchor(group, groups)
                            val next = group + 1
                            // The next group's record, five ints per group, holds the slot anchor
                            // that ends this group's slots, and the last group runs to the end of
                            // the slot array.
                            val slotCount =
                                (if (next < reader.groupsSize) groups[next * 5 + 4] else reader.slotsSize) - slotStart
                            for (slot in 0 until slotCount) {
                                val item = reader.slot(group, slot)
                                if (item === measurePolicy || (item as? ScopeEntry)?.owner === measurePolicy) {
                                    location = SlotLocation(group, slot)
                                    break@search
                                }
                            }
                            group = next
                        }
                    } finally {
                        // The reader is closed even when the scan throws.
                        reader.close()
                    }
                    val found = location
                    if (found != null) {
                        val group = found.group
                        val slot = found.slot
                        // Tracking is checked again before opening a second reader for the found
                        // location.
                        if (oldSubcomposeLayoutState.isTracking) {
                            val slotReader = state.openReader()
                            try {
                                value = collectSlotInfo(slotReader, group, slot)
                            } finally {
                                slotReader.close()
                            }
                        }
                        // Inspection data is appended whenever a match was found, even if tracking
                        // stopped before slot info could be collected.
                        value = value + oldSubcomposeLayoutState.inspectionData()
                    }
                }
                value
            }

            24 -> {
                val record = target as Regex
                val action = value as CharSequence
                // Returns the first match searching from index 0, or null when there is none.
                record.find(action, 0)
            }

            25 -> {
                val coroutineScope = target as ItemConsumer
                val item = value
                // Passes the value, which may be null, to the consumer.
                coroutineScope.accept(item)
                Unit
            }

            26 -> {
                val boxDimensions = target as OutlineNode
                val layoutDirection = value as NodeDrawScope
                // The outline is rebuilt from the node's current measured size, the layout
                // direction and the draw scope's density.
                boxDimensions.outline = boxDimensions.shape.createOutline(
                    layoutDirection.node.coordinator.measuredSize(),
                    layoutDirection.layoutDirection,
                    layoutDirection
                )
                Unit
            }

            27 -> {
                val innerConnectionCount = target as Ref.ObjectRef<Any?>
                val layoutParams = value as ModifierNode
                // Stores the layout local's current value for this node in the shared reference.
                innerConnectionCount.element = currentValueOf(layoutParams, LayoutLocals.Key)
                Unit
            }

            else -> {
                val viewHolder = target as ItemScope
                val itemData = value as ItemData

                // Builds a list item for the scope and data with an empty map.
                ListItem(viewHolder, emptyMap(), itemData)
            }
        }
    }
}
