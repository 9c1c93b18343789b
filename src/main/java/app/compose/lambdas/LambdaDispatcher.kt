/*
 * A single function-object class that multiplexes many unrelated callbacks. Each instance holds up
 * to three captured values plus an integer kind, and invoke casts those values and its one
 * argument to the types the chosen branch expects. Branches cover text-field highlight and text
 * drawing, span replacement while mapping ranges, hardware-key editing with undo and redo,
 * lazy-list and menu construction, subtitle parsing, tap and scroll handling, saveable and
 * back-callback registration, handle clipping, velocity reset and item placement. Two branches
 * delegate to private helpers that read the same captured fields. Because no cast is checked
 * against kind, whoever creates an instance must pass captured values and an argument that match
 * the branch, or the cast fails at call time.
 */
package app.compose.lambdas

import android.content.Context
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import app.compose.alignment.HorizontalAlignment
import app.compose.animation.Animatable
import app.compose.clipboard.ClipEntry
import app.compose.delegate.DrawTransform
import app.compose.draw.DrawContext
import app.compose.drawing.DrawUtils
import app.compose.errors.InlineErrors
import app.compose.geometry.Size
import app.compose.graphics.Color
import app.compose.graphics.GraphicsLayerScope
import app.compose.graphics.Shadow
import app.compose.graphics.drawscope.DrawScope
import app.compose.graphics.drawscope.Fill
import app.compose.layout.LazyItems
import app.compose.layout.Padding
import app.compose.lazy.LazyScope
import app.compose.lazy.MeasuredItem
import app.compose.material.HighlightDefaults
import app.compose.measure.RecordingScope
import app.compose.menu.MenuBuilder
import app.compose.menu.MenuDivider
import app.compose.menu.labels.LabelLambda
import app.compose.menu.state.MenuSession
import app.compose.node.LayoutDrawScope
import app.compose.node.Nodes
import app.compose.pointer.PointerChange
import app.compose.pointer.PointerNode
import app.compose.runtime.ComposableLambda
import app.compose.runtime.FloatState
import app.compose.runtime.MutableState
import app.compose.saveable.Registry
import app.compose.saveable.SaveableDisposer
import app.compose.saveable.SaveableHolder
import app.compose.scroll.FlingNode
import app.compose.scroll.ScrollNode
import app.compose.scroll.ScrollScopeHolder
import app.compose.scroll.ScrollSpec
import app.compose.scroll.VelocityEvent
import app.compose.selection.ClipboardAction
import app.compose.selection.ManagerLambda
import app.compose.selection.PreparedSelection
import app.compose.selection.SelectionManager
import app.compose.state.ValueProvider
import app.compose.text.Paragraphs
import app.compose.text.Range
import app.compose.text.SpanStyle
import app.compose.text.TextRange
import app.compose.text.input.CommitText
import app.compose.text.input.FieldValue
import app.compose.text.input.InputSession
import app.compose.text.input.OffsetMapping
import app.compose.text.input.PasswordTransformation
import app.compose.text.style.TextDecoration
import app.compose.text.style.UnspecifiedForeground
import app.compose.textmenu.ClassificationItem
import app.compose.textmenu.MenuItem
import app.compose.textmenu.MenuKeys
import app.compose.textmenu.MenuModel
import app.compose.textmenu.MenuSeparator
import app.compose.textmenu.builder.MenuBuilderScope
import app.compose.unit.Geometry
import app.compose.unit.Velocity
import app.compose.velocity.VelocityTracker
import app.core.BackDispatcher
import app.core.CoreUtils
import app.core.back.BackCallback
import app.coroutines.CancellableJob
import app.coroutines.TaskScope
import app.matroska.Cue
import app.matroska.MatroskaSubtitleParser
import app.matroska.SubtitleExtractor
import app.matroska.adjust
import app.ui.Callbacks
import app.ui.ContentTypeLambda
import app.ui.EntryRowLambda
import app.ui.HintLambda
import app.ui.ItemRowLambda
import app.ui.ScreenState
import app.ui.SectionLambda
import app.ui.Singletons
import app.ui.SortComparator
import app.ui.actions.ActionLambda
import app.ui.actions.RemoteActionLambda
import app.ui.gesture.TapHandler
import app.ui.selection.SelectionMode
import app.ui.state.ListState
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Single-argument function object; [kind] selects the behaviour and how the
 * captured values are read.
 */
class LambdaDispatcher(
    @JvmField val capturedA: Any?,
    @JvmField val capturedB: Any?,
    @JvmField val capturedC: Any?,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * Builds a kind-14 instance for the scroll-delta branch, putting the node, the job and the
     * scope holder in the three captured slots that branch reads.
     */
    constructor(
        capturedA: ScrollNode,
        spec: ScrollSpec,
        capturedB: CancellableJob,
        capturedC: ScrollScopeHolder,
    ) : this(capturedA, capturedB, capturedC, 14)

    /**
     * Builds a kind-16 instance, which reaches the final else branch of invoke: capturedA is the
     * state read after placement, and capturedB and capturedC are the two item lists placed in
     * order. The Boolean argument is neither stored nor read.
     */
    constructor(
        capturedA: MutableState<*>,
        capturedB: ArrayList<*>,
        capturedC: List<*>,
        unused: Boolean,
    ) : this(capturedA, capturedB, capturedC, 16)

    /**
     * Dispatches on kind; any kind outside 0 to 15, including 16 from the second secondary
     * constructor, runs the final else branch. Each branch first unpacks capturedA, capturedB,
     * capturedC and p1 by casting, so their meaning changes from branch to branch. Most branches
     * return Unit, while kinds 1, 8, 12 and 13 return a value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Kind 0 draws a text field. capturedA is the field state, capturedB supplies the current
        // selection, capturedC maps original offsets to transformed ones, and p1 is the draw
        // scope. When the state has no layout yet, nothing is drawn.
        0 -> {
            val state = capturedA as LegacyFieldState
            val selection = (capturedB as FieldValue).selection
            val offsetMapping = capturedC as OffsetMapping
            val drawScope = p1 as DrawScope
            val layoutProxy = state.layoutResult()
            if (layoutProxy != null) {
                val canvas = drawScope.drawContext().canvas()
                val highlight = (state.selectionHighlight.value as TextRange).packed
                val preview = (state.previewHighlight.value as TextRange).packed
                val layoutResult = layoutProxy.value
                val multiParagraph = layoutResult.multiParagraph
                val layoutInput = layoutResult.input
                val paint = state.highlightPaint
                val highlightColor = state.highlightColor
                // Only one highlight is painted, chosen in this priority order: a non-collapsed
                // selection highlight, otherwise a non-collapsed preview highlight, otherwise the
                // field's own non-collapsed selection. Offsets go through offsetMapping because
                // the layout holds transformed text. When both ends map to the same offset, the
                // path is skipped.
                if (!TextRange.isCollapsed(highlight)) {
                    paint.setColor(highlightColor)
                    val start = offsetMapping.toTransformed(TextRange.min(highlight))
                    val end = offsetMapping.toTransformed(TextRange.max(highlight))
                    if (start != end) canvas.drawPath(layoutResult.pathForRange(start, end), paint)
                } else if (!TextRange.isCollapsed(preview)) {
                    // The preview uses the text style's color at 20 percent of its alpha, falling
                    // back to Color.DEFAULT when the style color equals 16L. For example, a base
                    // alpha of 1.0 yields 0.2, and 0.5 yields 0.1. The shared paint is recolored
                    // before each path.
                    val styleColor = layoutInput.style.color()
                    val boxedColor: Color? = if (styleColor == 16L) null else Color(styleColor)
                    val baseColor = boxedColor?.value ?: Color.DEFAULT
                    paint.setColor(Color.withAlpha(baseColor, Color.alpha(baseColor) * 0.2f))
                    val start = offsetMapping.toTransformed(TextRange.min(preview))
                    val end = offsetMapping.toTransformed(TextRange.max(preview))
                    if (start != end) canvas.drawPath(layoutResult.pathForRange(start, end), paint)
                } else if (!TextRange.isCollapsed(selection)) {
                    paint.setColor(highlightColor)
                    val start = offsetMapping.toTransformed(TextRange.min(selection))
                    val end = offsetMapping.toTransformed(TextRange.max(selection))
                    if (start != end) canvas.drawPath(layoutResult.pathForRange(start, end), paint)
                }
                // Text is clipped to the layout bounds only when the layout reports visual
                // overflow and the input's overflow value is not 3. When clipping, the canvas is
                // saved here and restored in the finally block below.
                val clip = layoutResult.hasVisualOverflow() && layoutInput.overflow != 3
                if (clip) {
                    val size = layoutResult.size
                    // Integer size converted to packed float bits.
                    val width = (size shr 32).toInt().toFloat().toRawBits().toLong()
                    // The layout size packs the integer width in the high 32 bits and the integer
                    // height in the low 32 bits. Each half is converted to a Float and its raw
                    // bits are repacked in the same positions, so a 100 by 40 size becomes 100f by
                    // 40f, passed with origin 0L.
                    val bounds = Geometry.rect(
                        0L,
                        ((size and 0xffffffffL).toInt().toFloat().toRawBits().toLong() and 0xffffffffL) or (width shl 32)
                    )
                    canvas.save()
                    canvas.clip(bounds)
                }
                // A missing span decoration, shadow or draw style falls back to None, None or
                // Fill, so the paragraph painter always receives concrete values.
                val spanStyle = layoutInput.style.spanStyle
                val foreground = spanStyle.foreground
                val decoration = spanStyle.decoration ?: TextDecoration.None
                val shadow = spanStyle.shadow ?: Shadow.None
                val drawStyle = spanStyle.drawStyle ?: Fill
                // The try/finally balances the earlier save with a restore even if painting
                // throws, so later draws do not inherit the clip.
                try {
                    // A brush foreground is painted with the foreground's alpha, or 1.0 when the
                    // foreground is unspecified. Otherwise a solid color is used, and
                    // Color.DEFAULT stands in when the foreground is unspecified.
                    val brush = foreground.brush()
                    if (brush != null) {
                        Paragraphs.paintWithBrush(
                            multiParagraph, canvas, brush,
                            if (foreground != UnspecifiedForeground) foreground.alpha() else 1.0f,
                            shadow, decoration, drawStyle
                        )
                    } else {
                        val color = if (foreground != UnspecifiedForeground) foreground.color() else Color.DEFAULT
                        Paragraphs.paintWithColor(multiParagraph, canvas, color, shadow, decoration, drawStyle)
                    }
                } finally {
                    if (clip) canvas.restore()
                }
            }
            Unit
        }
        // Kind 1 maps ranges one element at a time and carries state between calls in a shared
        // BooleanRef. An element is replaced only when the element before it equalled target and
        // it is a SpanStyle range with exactly target's start and end. The replacement keeps those
        // bounds and uses the captured style, or a default SpanStyle when none was captured. For
        // example, mapping [target, S], where S is a span range with target's bounds, yields
        // [target, Range(start, end, replacement)].
        1 -> {
            val previousMatched = capturedA as Ref.BooleanRef
            val target = capturedB as Range
            val replacement = capturedC as SpanStyle?
            val range = p1 as Range
            val result = if (previousMatched.element) {
                val item = range.item
                val end = range.end
                val start = range.start
                if (item is SpanStyle && start == target.start && end == target.end) {
                    Range(start, end, replacement ?: SpanStyle())
                } else {
                    range
                }
            } else {
                range
            }
            // The flag is updated only after the result is computed, so the test above always
            // looks at the previous element rather than the current one.
            previousMatched.element = target == range
            result
        }
        // Kind 2 applies a list of edit commands. The edit node produces the new field value, the
        // input session held in sessionRef is updated first if one is present, and then the value
        // goes to onValueChange. sessionRef is read at call time, so a session assigned after this
        // instance was created is still seen.
        2 -> {
            val editNode = capturedA as EditNode
            val onValueChange = capturedB as (FieldValue) -> Unit
            val sessionRef = capturedC as Ref.ObjectRef<*>
            val commands = p1 as List<*>
            val session = sessionRef.element as InputSession?
            val newValue = editNode.applyEdits(commands)
            session?.update(null, newValue)
            onValueChange.invoke(newValue)
            Unit
        }
        // Kind 3 runs one key action against the prepared selection in p1. capturedB supplies the
        // clipboard manager, the command sink, the line mode, the IME action and the undo history.
        // capturedC is written only by the single-line newline and tab cases, to report whether
        // the key was handled.
        3 -> {
            val action = capturedA as KeyAction
            val keyInput = capturedB as KeyInputHandler
            val handled = capturedC as Ref.BooleanRef
            val session = p1 as PreparedSelection
            when (action) {
                KeyAction.CUT -> keyInput.selectionManager.cut(false)
                KeyAction.COPY -> keyInput.selectionManager.copy()
                KeyAction.PASTE -> keyInput.selectionManager.paste()
                // cachedX is cleared first. With a collapsed selection the cursor moves one step
                // left. With a range, the selection collapses to its minimum in LTR text and to
                // its maximum otherwise. Empty text leaves the selection unchanged.
                KeyAction.CURSOR_LEFT -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) {
                        when {
                            TextRange.isCollapsed(session.selection) -> session.moveCursorLeft()
                            session.isLtr() -> {
                                val start = TextRange.min(session.selection)
                                session.setSelection(start, start)
                            }
                            else -> {
                                val end = TextRange.max(session.selection)
                                session.setSelection(end, end)
                            }
                        }
                    }
                }
                // Mirror of CURSOR_LEFT: a range collapses to its maximum in LTR text and to its
                // minimum otherwise.
                KeyAction.CURSOR_RIGHT -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) {
                        when {
                            TextRange.isCollapsed(session.selection) -> session.moveCursorRight()
                            session.isLtr() -> {
                                val end = TextRange.max(session.selection)
                                session.setSelection(end, end)
                            }
                            else -> {
                                val start = TextRange.min(session.selection)
                                session.setSelection(start, start)
                            }
                        }
                    }
                }
                // This action moves to the word boundary before the cursor in LTR text and to the
                // one after it otherwise, converting the returned boundary to Int. When no
                // boundary is returned, the selection stays where it is.
                KeyAction.CURSOR_UP -> {
                    val cache = session.cache
                    cache.cachedX = null
                    val text = session.text.content
                    if (text.isNotEmpty()) {
                        if (session.isLtr()) {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryBefore()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        } else {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryAfter()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        }
                    }
                }
                // Same as CURSOR_UP with the directions swapped: the boundary after the cursor in
                // LTR text, the one before it otherwise.
                KeyAction.CURSOR_DOWN -> {
                    val cache = session.cache
                    cache.cachedX = null
                    val text = session.text.content
                    if (text.isNotEmpty()) {
                        if (session.isLtr()) {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryAfter()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        } else {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryBefore()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        }
                    }
                }
                // Composed-character moves are delegated entirely to the session, with no
                // emptiness guard here.
                KeyAction.PREV_CHAR_COMPOSED -> session.moveBackward()
                KeyAction.NEXT_CHAR_COMPOSED -> session.moveForward()
                // Moves by lineOffset with -1 or +1, but only when the text is non-empty and a
                // layout result exists; otherwise nothing changes.
                KeyAction.PREV_CHAR -> {
                    if (session.text.content.isNotEmpty()) session.layoutResult?.let {
                        val offset = session.lineOffset(it, -1)
                        session.setSelection(offset, offset)
                    }
                }
                KeyAction.NEXT_CHAR -> {
                    if (session.text.content.isNotEmpty()) session.layoutResult?.let {
                        val offset = session.lineOffset(it, 1)
                        session.setSelection(offset, offset)
                    }
                }
                // These moves use the layout proxy and pageOffset with -1 or +1. A missing proxy
                // or empty text leaves the selection unchanged.
                KeyAction.PREV_WORD -> {
                    if (session.text.content.isNotEmpty()) session.layoutProxy?.let {
                        val start = session.pageOffset(it, -1)
                        session.setSelection(start, start)
                    }
                }
                KeyAction.NEXT_WORD -> {
                    if (session.text.content.isNotEmpty()) session.layoutProxy?.let {
                        val end = session.pageOffset(it, 1)
                        session.setSelection(end, end)
                    }
                }
                KeyAction.SELECT_CURSOR_LEFT -> session.moveToLineStart()
                KeyAction.SELECT_CURSOR_RIGHT -> session.moveToLineEnd()
                // In LTR text the up variant moves to the line start and the down variant to the
                // line end; in RTL text the two are swapped.
                KeyAction.SELECT_CURSOR_UP -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) when {
                        session.isLtr() -> session.moveToLineStart()
                        else -> session.moveToLineEnd()
                    }
                }
                KeyAction.SELECT_CURSOR_DOWN -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) when {
                        session.isLtr() -> session.moveToLineEnd()
                        else -> session.moveToLineStart()
                    }
                }
                // Collapses the cursor to offset 0, or to the text length for SELECT_TO_END, which
                // is offset 5 for "hello".
                KeyAction.SELECT_TO_START -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) session.setSelection(0, 0)
                }
                KeyAction.SELECT_TO_END -> {
                    session.cache.cachedX = null
                    val text = session.text
                    if (text.content.isNotEmpty()) {
                        val length = text.content.length
                        session.setSelection(length, length)
                    }
                }
                // Each of these actions asks the session for a command list built with a different
                // SimpleLambda kind. A null result means no command reaches the field.
                KeyAction.PASTE_AS_PLAIN_TEXT -> {
                    val commands = session.deletionCommands(SimpleLambda(2))
                    if (commands != null) keyInput.applyCommands(commands)
                }
                KeyAction.CUT_TO_START -> {
                    val commands = session.deletionCommands(SimpleLambda(3))
                    if (commands != null) keyInput.applyCommands(commands)
                }
                KeyAction.CUT_TO_END -> {
                    val commands = session.deletionCommands(SimpleLambda(4))
                    if (commands != null) keyInput.applyCommands(commands)
                }
                KeyAction.COPY_TO_START -> {
                    val commands = session.deletionCommands(SimpleLambda(5))
                    if (commands != null) keyInput.applyCommands(commands)
                }
                KeyAction.COPY_TO_END -> {
                    val commands = session.deletionCommands(SimpleLambda(6))
                    if (commands != null) keyInput.applyCommands(commands)
                }
                KeyAction.DELETE_TO_START -> {
                    val commands = session.deletionCommands(SimpleLambda(7))
                    if (commands != null) keyInput.applyCommands(commands)
                }
                // In a multi-line field Enter commits a newline. In a single-line field it runs
                // the configured IME action and stores in capturedC whether perform reported
                // success.
                KeyAction.INSERT_NEWLINE -> when {
                    !(keyInput.singleLine) -> keyInput.applyCommands(listOf(CommitText("\n", 1)))
                    else -> {
                        val controller = keyInput.state.controller
                        val imeAction = keyInput.imeAction
                        handled.element = controller.input.actions.perform(imeAction)
                    }
                }
                // A tab is inserted only in multi-line fields; in a single-line field the key is
                // reported as not handled.
                KeyAction.INSERT_PRIVATE_COMMAND_IME_TAB -> when {
                    !(keyInput.singleLine) -> keyInput.applyCommands(listOf(CommitText("\u0009", 1)))
                    else -> handled.element = false
                }
                // Selects from 0 to the text length, for example 0..5 for "hello". Empty text is
                // left alone.
                KeyAction.SELECT_ALL -> {
                    session.cache.cachedX = null
                    val text = session.text
                    if (text.content.isNotEmpty()) session.setSelection(0, text.content.length)
                }
                // The delete-style and WHILE_* variants reuse the matching movement and then call
                // extendSelection. The move always runs first, and extendSelection runs even when
                // the move changed nothing.
                KeyAction.DELETE_PREV_CHAR -> {
                    session.moveCursorLeft()
                    session.extendSelection()
                }
                KeyAction.DELETE_FROM_CURSOR_TO_END -> {
                    session.moveCursorRight()
                    session.extendSelection()
                }
                // Same movement as CURSOR_UP, followed by extendSelection. The next case uses the
                // CURSOR_DOWN movement instead.
                KeyAction.DELETE_FROM_CURSOR_TO_LINE_END -> {
                    val cache = session.cache
                    cache.cachedX = null
                    val text = session.text.content
                    if (text.isNotEmpty()) {
                        if (session.isLtr()) {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryBefore()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        } else {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryAfter()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        }
                    }
                    session.extendSelection()
                }
                KeyAction.DELETE_FROM_CURSOR_TO_LINE_START -> {
                    val cache = session.cache
                    cache.cachedX = null
                    val text = session.text.content
                    if (text.isNotEmpty()) {
                        if (session.isLtr()) {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryAfter()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        } else {
                            cache.cachedX = null
                            if (text.isNotEmpty()) session.wordBoundaryBefore()?.let {
                                session.setSelection(it.toInt(), it.toInt())
                            }
                        }
                    }
                    session.extendSelection()
                }
                KeyAction.DELETE_PREV_CHAR_COMPOSED -> {
                    session.moveBackward()
                    session.extendSelection()
                }
                KeyAction.DELETE_NEXT_CHAR_COMPOSED -> {
                    session.moveForward()
                    session.extendSelection()
                }
                KeyAction.CURSOR_UP_WHILE_SELECTION -> {
                    session.moveToLineStart()
                    session.extendSelection()
                }
                KeyAction.CURSOR_DOWN_WHILE_SELECTION -> {
                    session.moveToLineEnd()
                    session.extendSelection()
                }
                KeyAction.CURSOR_UP_WHILE_COMPOSING -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) when {
                        session.isLtr() -> session.moveToLineStart()
                        else -> session.moveToLineEnd()
                    }
                    session.extendSelection()
                }
                KeyAction.CURSOR_DOWN_WHILE_COMPOSING -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) when {
                        session.isLtr() -> session.moveToLineEnd()
                        else -> session.moveToLineStart()
                    }
                    session.extendSelection()
                }
                KeyAction.PREV_CHAR_WHILE_COMPOSING -> {
                    if (session.text.content.isNotEmpty()) session.layoutResult?.let {
                        val offset = session.lineOffset(it, -1)
                        session.setSelection(offset, offset)
                    }
                    session.extendSelection()
                }
                KeyAction.NEXT_CHAR_WHILE_COMPOSING -> {
                    if (session.text.content.isNotEmpty()) session.layoutResult?.let {
                        val offset = session.lineOffset(it, 1)
                        session.setSelection(offset, offset)
                    }
                    session.extendSelection()
                }
                KeyAction.PREV_WORD_WHILE_COMPOSING -> {
                    if (session.text.content.isNotEmpty()) session.layoutProxy?.let {
                        val start = session.pageOffset(it, -1)
                        session.setSelection(start, start)
                    }
                    session.extendSelection()
                }
                KeyAction.NEXT_WORD_WHILE_COMPOSING -> {
                    if (session.text.content.isNotEmpty()) session.layoutProxy?.let {
                        val end = session.pageOffset(it, 1)
                        session.setSelection(end, end)
                    }
                    session.extendSelection()
                }
                KeyAction.SELECT_TO_START_WHILE_COMPOSING -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) session.setSelection(0, 0)
                    session.extendSelection()
                }
                KeyAction.SELECT_TO_END_WHILE_COMPOSING -> {
                    session.cache.cachedX = null
                    val text = session.text
                    if (text.content.isNotEmpty()) {
                        val length = text.content.length
                        session.setSelection(length, length)
                    }
                    session.extendSelection()
                }
                // Collapses to the value stored in the low 32 bits of the packed selection. For a
                // selection packed with 2 in the high half and 7 in the low half, the cursor ends
                // at 7.
                KeyAction.COLLAPSE_SELECTION -> {
                    session.cache.cachedX = null
                    if (session.text.content.isNotEmpty()) {
                        val end = (session.selection and 0xffffffffL).toInt()
                        session.setSelection(end, end)
                    }
                }
                // Undo first records the current text and selection into the history. It then pops
                // only if the top entry has a predecessor: the top moves to the redo stack, size
                // drops by that entry's text length, and the predecessor's value is sent to
                // onValueChange. A history whose top has no predecessor restores nothing. Example:
                // a top of "abc" over "ab" with size 10 leaves size 7 and restores "ab".
                KeyAction.UNDO -> {
                    keyInput.undoHistory?.record(session.originalValue.copy(session.text, session.selection))
                    val history = keyInput.undoHistory
                    if (history != null) {
                        val entry = history.undoStack
                        val previous = entry?.previous as EditNode?
                        val restored = if (entry != null && previous != null) {
                            history.undoStack = previous
                            history.size -= (entry.value as FieldValue).text.content.length
                            history.redoStack = EditNode(history.redoStack, entry.value as FieldValue)
                            previous.value as FieldValue
                        } else {
                            null
                        }
                        restored?.let { keyInput.onValueChange.invoke(it) }
                    }
                }
                // Redo pops the redo stack, pushes the popped value onto the undo stack, adds its
                // text length to size, and sends it to onValueChange. With an empty redo stack
                // nothing happens. Unlike undo, redo records nothing first.
                KeyAction.REDO -> {
                    val history = keyInput.undoHistory
                    if (history != null) {
                        val entry = history.redoStack
                        val restored = if (entry != null) {
                            history.redoStack = entry.previous as EditNode?
                            val value = entry.value as FieldValue
                            history.undoStack = EditNode(history.undoStack, value)
                            history.size = value.text.content.length + history.size
                            entry.value as FieldValue
                        } else {
                            null
                        }
                        restored?.let { keyInput.onValueChange.invoke(it) }
                    }
                }
                // These two actions are accepted and ignored.
                KeyAction.CHARACTER_PALETTE,
                KeyAction.PRIVATE_ADD_TO_DICTIONARY -> Unit
            }
            Unit
        }
        // Kind 4 fills a lazy list with one row per element of the state's items. It wires in a
        // key function, a content-type function and a row composable built from the items, the
        // label map and the callbacks. The item count is read once, when this runs.
        4 -> {
            val listState = capturedA as ListState
            val labels = capturedB as Map<*, *>
            val callbacks = capturedC as Callbacks
            val listScope = p1 as LazyScope
            val items = listState.items
            val keyOf = SimpleLambda(13)
            val size = items.size
            val key = IndexKeyLambda(2, keyOf, items)
            val contentType = ContentTypeLambda(0, items)
            val row = ItemRowLambda(items, labels, callbacks)
            listScope.items(size, key, contentType, ComposableLambda(802480018, row, true))
            Unit
        }
        // Kind 5 lays out a screen list in a fixed order: an optional header section, an optional
        // intro hint, a suggestion title and section, an always-present divider, an empty-state
        // hint, and then one row per entry.
        5 -> {
            val state = capturedA as ScreenState
            val callbacks = capturedB as Callbacks
            val expanded = capturedC as MutableState<*>
            val listScope = p1 as LazyScope
            val header = state.header
            val entries = state.entries
            if (header != null) {
                LazyItems.item(listScope, ComposableLambda(-1883654476, SectionLambda(0, header, callbacks), true))
            }
            if (state.showIntro) {
                LazyItems.item(listScope, ComposableLambda(-947925103, HintLambda(callbacks, 0), true))
            }
            // Excluded suggestions are dropped before the cap of 12 is applied, so 20 suggestions
            // with 5 excluded show the first 12 of the remaining 15. The title and section are
            // added only when at least one suggestion survives.
            val pending = state.suggestions.filter { !it.isExcluded() }
            val shown = pending.take(12)
            if (shown.isNotEmpty()) {
                LazyItems.item(listScope, Singletons.sectionTitle)
                LazyItems.item(listScope, ComposableLambda(-599856477, SectionLambda(1, shown, callbacks), true))
            }
            LazyItems.item(listScope, Singletons.divider)
            // The empty hint appears only when there are no entries and isLoading is false, so an
            // in-progress load shows just the divider.
            if (entries.isEmpty() && !state.isLoading) {
                LazyItems.item(listScope, ComposableLambda(-1970333671, HintLambda(callbacks, 1), true))
            }
            val keyOf = SimpleLambda(12)
            val size = entries.size
            val key = IndexKeyLambda(3, keyOf, entries)
            val contentType = ContentTypeLambda(1, entries)
            val row = EntryRowLambda(entries, expanded, 0)
            listScope.items(size, key, contentType, ComposableLambda(802480018, row, true))
            Unit
        }
        // Kind 6 sets a layer translation of fraction * travel + start. fraction is the
        // animatable's current value, and travel is the captured distance, or 2000 when that
        // distance is not positive. Example: fraction 0.5, distance 0 and start 10 give 0.5 * 2000
        // + 10 = 1010.
        6 -> {
            val progress = capturedA as Animatable
            val base = capturedB as FloatState
            val distance = capturedC as FloatState
            val layerScope = p1 as GraphicsLayerScope
            val start = base.floatValue()
            val fraction = (progress.value() as Number).toFloat()
            val travel = when {
                distance.floatValue() > 0.0f -> distance.floatValue()
                else -> 2000.0f
            }
            layerScope.translate(fraction * travel + start)
            Unit
        }
        // Kind 7 turns a menu model into builder calls in model order. Plain items get a label, an
        // icon only when iconAttr is non-zero, and an action bound to the menu session. Separators
        // become MenuDivider, and other component types are skipped.
        7 -> {
            val model = capturedA as MenuModel
            val context = capturedB as Context?
            val menuSession = capturedC as MenuSession
            val builder = p1 as MenuBuilder
            val components = model.items as List<*>
            val size = components.size
            for (i in 0 until size) {
                val component = components[i]
                if (component is MenuItem) {
                    val label = LabelLambda(0, component)
                    val icon = if (component.iconAttr == 0) {
                        null
                    } else {
                        ComposableLambda(-1930700965, IconLambda(1, component), true)
                    }
                    builder.item(label, icon, ActionLambda(18, component, menuSession))
                } else if (component is ClassificationItem) {
                    // Classification items are added only on API 28 or later and only with a
                    // non-null context. A negative actionIndex uses the classification's own
                    // label, icon and action. Otherwise the remote action at that index is used;
                    // its icon is always shown for index 0, but for later indices only when
                    // shouldShowIcon is true.
                    if (Build.VERSION.SDK_INT >= 28) {
                        if (context != null) {
                            val actionIndex = component.actionIndex
                            val classification = component.classification
                            if (actionIndex < 0) {
                                val label = LabelLambda(1, classification)
                                val drawable = classification.icon
                                val icon = if (drawable != null) {
                                    ComposableLambda(-1123224187, IconLambda(2, drawable), true)
                                } else {
                                    null
                                }
                                builder.item(label, icon, ActionLambda(19, context, classification))
                            } else {
                                val remoteAction = classification.actions[actionIndex]
                                val isPrimary = actionIndex == 0
                                val label = LabelLambda(2, remoteAction)
                                val icon = if (!isPrimary && !remoteAction.shouldShowIcon()) {
                                    null
                                } else {
                                    ComposableLambda(-1261173016, IconLambda(3, remoteAction), true)
                                }
                                builder.item(label, icon, RemoteActionLambda(9, remoteAction))
                            }
                        }
                    }
                } else if (component is MenuSeparator) {
                    builder.components.add(MenuDivider)
                }
            }
            Unit
        }
        // Kind 8 passes p1 as the file channel, together with the captured set of Longs, the Float
        // callback and the Boolean supplier, to the subtitle extractor, and returns whatever it
        // returns.
        8 -> SubtitleExtractor.parseMkvSubtitles(p1 as FileChannel, capturedA as Set<Long>, capturedB as (Float) -> Unit, capturedC as () -> Boolean)
        // Kind 9 passes the current field value and the change position to the tap handler. This
        // happens only when the manager has focus, the text is non-empty and the field has a
        // layout. When handled, the change is consumed and capturedC is set to true; otherwise
        // both are left as they were, so this branch never resets the flag to false.
        9 -> {
            val tapHandler = capturedA as TapHandler
            val mode = capturedB as SelectionMode
            val consumed = capturedC as Ref.BooleanRef
            val change = p1 as PointerChange
            val position = change.position
            val manager = tapHandler.manager as SelectionManager
            val handled = if (manager.hasFocus() && manager.currentValue().text.content.length != 0 &&
                manager.fieldState?.layoutResult() != null
            ) {
                tapHandler.handle(manager.currentValue(), position, false, mode)
                true
            } else {
                false
            }
            if (handled) {
                change.consume()
                consumed.element = true
            }
            Unit
        }
        // Kind 10 builds the text context menu between two separators, adding each standard item
        // only when its condition holds. The action lambdas and resources are prepared for every
        // item, even when that item is not added.
        10 -> {
            val manager = capturedA as SelectionManager
            val scope = capturedB as TaskScope
            val context = capturedC as Context
            val menuScope = p1 as MenuBuilderScope
            val items = menuScope.items
            // The same separator object is added here at the start and again at the end of the
            // menu.
            val separator = MenuSeparator
            items.add(separator)

            // Cut needs a non-collapsed selection, an editable field and a transformation that is
            // not PasswordTransformation. Copy, below, drops the editable requirement.
            val cutEnabled = !TextRange.isCollapsed(manager.currentValue().selection) &&
                (manager.editable.value as Boolean) && manager.visualTransformation !is PasswordTransformation
            val cutAction = ActionLambda(scope, ClipboardAction(manager, null, 1))
            val cutResources = context.resources
            val onCut = ClickLambda(13, cutAction, null)
            if (cutEnabled) {
                items.add(
                    MenuItem(
                        MenuKeys.CUT,
                        cutResources.getString(android.R.string.cut),
                        android.R.attr.actionModeCutDrawable,
                        onCut
                    )
                )
            }

            val copyEnabled = !TextRange.isCollapsed(manager.currentValue().selection) &&
                manager.visualTransformation !is PasswordTransformation
            val copyAction = ActionLambda(scope, ClipboardAction(manager, null, 2))
            val copyResources = context.resources
            val onCopy = ClickLambda(13, copyAction, null)
            if (copyEnabled) {
                items.add(
                    MenuItem(
                        MenuKeys.COPY,
                        copyResources.getString(android.R.string.copy),
                        android.R.attr.actionModeCopyDrawable,
                        onCopy
                    )
                )
            }

            val pasteEnabled = (manager.editable.value as Boolean) &&
                (manager.clipEntry.value as ClipEntry?).let {
                    it != null && it.clipData.description.hasMimeType("text/*")
                }
            val pasteAction = ActionLambda(scope, ClipboardAction(manager, null, 3))
            val pasteResources = context.resources
            val onPaste = ClickLambda(13, pasteAction, null)
            if (pasteEnabled) {
                items.add(
                    MenuItem(
                        MenuKeys.PASTE,
                        pasteResources.getString(android.R.string.paste),
                        android.R.attr.actionModePasteDrawable,
                        onPaste
                    )
                )
            }

            // Select all is offered unless the selection already spans as many characters as the
            // text. For "hello", a 0..5 selection hides it while 1..3 shows it. Unlike the other
            // items, its click lambda also receives a second manager lambda.
            val selectAllEnabled =
                TextRange.length(manager.currentValue().selection) != manager.currentValue().text.content.length
            val afterSelectAll = ManagerLambda(manager, 0)
            val selectAll = ManagerLambda(manager, 1)
            val selectAllResources = context.resources
            val onSelectAll = ClickLambda(13, selectAll, afterSelectAll)
            if (selectAllEnabled) {
                items.add(
                    MenuItem(
                        MenuKeys.SELECT_ALL,
                        selectAllResources.getString(android.R.string.selectAll),
                        android.R.attr.actionModeSelectAllDrawable,
                        onSelectAll
                    )
                )
            }

            // Autofill is offered only on API 26 or later, and only for an editable field with a
            // collapsed cursor.
            if (Build.VERSION.SDK_INT >= 26) {
                val autofill = TextMenuItem.Autofill
                val autofillEnabled =
                    (manager.editable.value as Boolean) && TextRange.isCollapsed(manager.currentValue().selection)
                val autofillAction = ManagerLambda(manager, 2)
                val autofillResources = context.resources
                val onAutofill = ClickLambda(13, autofillAction, null)
                if (autofillEnabled) {
                    items.add(
                        MenuItem(
                            autofill.key,
                            autofillResources.getString(autofill.labelRes),
                            autofill.iconAttr,
                            onAutofill
                        )
                    )
                }
            }
            items.add(separator)
            Unit
        }
        // Kind 11 clips and draws content around a handle; see drawCursorHandle.
        11 -> drawCursorHandle(p1)
        // Kind 12 registers a saveable entry. A key already present in registries is rejected with
        // IllegalArgumentException. Otherwise any pending state for the key is removed, the
        // registry is stored under the key, and a disposer for the same holder, key and registry
        // is returned.
        12 -> {
            val holder = capturedA as SaveableHolder
            val key = capturedB
            val registry = capturedC as Registry
            val registries = holder.registries
            if (registries.contains(key)) {
                throw IllegalArgumentException("Key $key was used multiple times ")
            }
            holder.pendingStates.remove(key)
            registries.set(key, registry)
            SaveableDisposer(holder, key, registry)
        }
        // Kind 13 adds the back callback to the dispatcher for the lifecycle owner, then returns a
        // dispose lambda holding that callback for the caller.
        13 -> {
            val dispatcher = capturedA as BackDispatcher
            val owner = capturedB as LifecycleOwner
            val callback = capturedC as BackCallback
            dispatcher.addCallback(owner, callback)
            DisposeLambda(5, callback)
        }
        // Kind 14 feeds one animation scroll delta into the node. The sign is -1 normally and +1
        // when reverseDirection is set. The signed delta is converted to an offset, dispatched
        // through the target scroll scope, and converted back. Multiplying by the same sign again
        // puts the consumed amount back in the delta's direction.
        14 -> {
            val node = capturedA as ScrollNode
            val job = capturedB as CancellableJob
            val scrollScope = capturedC as ScrollScopeHolder
            val delta = p1 as Float
            val sign = when {
                !(node.reverseDirection) -> -1.0f
                else -> 1.0f
            }
            val scaled = sign * delta
            val logic = node.logic
            val offset = logic.reverse(logic.toOffset(scaled))
            val targetLogic = scrollScope.logic
            val dispatched = targetLogic.dispatchScroll(targetLogic.scrollScope, offset, 1)
            val consumed = logic.toFloat(logic.reverse(dispatched)) * sign
            // If less than the full delta was consumed, the job is cancelled with a
            // CancellationException that names both values. For example, a delta of 10 with 4
            // consumed cancels, while 10 consumed continues. Comparing absolute values makes the
            // check work for either direction.
            if (abs(consumed) < abs(delta)) {
                val message = "Scroll animation cancelled because scroll was not consumed ($consumed < $delta)"
                val exception = CancellationException(message)
                exception.initCause(null)
                job.cancel(exception)
            }
            Unit
        }
        // Kind 15 pushes a pointer change into the velocity tracker and publishes a fling
        // velocity; see resetVelocity.
        15 -> resetVelocity(p1)
        else -> {
            // The fallback branch, used by kind 16 and any unlisted kind, places every item of
            // capturedB and then every item of capturedC into the recording scope. recording is
            // set to true before both loops and back to false after them, and then the captured
            // state's value is read.
            val state = capturedA as MutableState<*>
            val placed = capturedB as ArrayList<*>
            val recordingScope = p1 as RecordingScope
            recordingScope.recording = true
            val size = placed.size
            for (i in 0 until size) {
                (placed[i] as MeasuredItem).place(recordingScope)
            }
            val remaining = capturedC as List<*>
            val remainingSize = remaining.size
            for (i in 0 until remainingSize) {
                (remaining[i] as MeasuredItem).place(recordingScope)
            }
            recordingScope.recording = false
            state.value
            Unit
        }
    }

    /**
     * Helper for kind 11. With a positive width it clips the canvas to a box around the handle and
     * draws the content; with a zero or negative width it draws the content unclipped. The packed
     * size holds the width in its high 32 bits and the height in its low 32 bits, both as float
     * bits.
     */
    private fun drawCursorHandle(scope: Any?): Any {
        val sizeProvider = capturedA as ValueProvider
        val padding = capturedB as Padding
        val alignment = capturedC as HorizontalAlignment
        val drawScope = scope as LayoutDrawScope
        val size = (sizeProvider.get() as Size).packed
        val width = Float.fromBits((size shr 32).toInt())
        if (width > 0.0f) {
            val outset = drawScope.toPx(HighlightDefaults.OUTSET)
            val canvasScope = drawScope.canvasScope
            val startPadding = drawScope.toPx(padding.start(drawScope.layoutDirection))
            val endPadding = drawScope.toPx(padding.end(drawScope.layoutDirection))
            // The handle's left edge comes from aligning its rounded width inside the canvas width
            // minus the start and end padding, then shifting the result by the start padding.
            val left = alignment.align(
                width.roundToInt(),
                (Float.fromBits((canvasScope.drawContext.size() shr 32).toInt()) - startPadding - endPadding).roundToInt(),
                drawScope.layoutDirection
            ) + startPadding
            val two = 2f
            val half = width / two
            val center = left + half
            // The clip extends by outset on both sides and is clamped to the range 0 to the canvas
            // width; vertically it runs from -height/2 to height/2. Example: width 20, left 40 and
            // outset 2 on a 100-wide canvas give 38 to 62. With left 0, the start would be -2 and
            // clamps to 0.
            val rawStart = center - half - outset
            val start = if (rawStart < 0.0f) 0.0f else rawStart
            val rawEnd = center + half + outset
            val availableWidth = Float.fromBits((canvasScope.drawContext.size() shr 32).toInt())
            val end = if (rawEnd > availableWidth) availableWidth else rawEnd
            val height = Float.fromBits((size and 0xffffffffL).toInt())
            val top = -height / two
            val bottom = height / two
            val drawContext = canvasScope.drawContext
            // The canvas is saved before clipping. The finally block hands the size captured here
            // to DrawUtils.restore, so the restore runs even when drawContent throws.
            val previousSize = drawContext.size()
            drawContext.canvas().save()
            try {
                ((drawContext.transform as DrawTransform).context as DrawContext).canvas()
                    .clipRect(start, top, end, bottom, 0)
                drawScope.drawContent()
            } finally {
                DrawUtils.restore(drawContext, previousSize)
            }
        } else {
            drawScope.drawContent()
        }
        return Unit
    }

    /**
     * Helper for kind 15. It adds the change to the tracker with 0L, then reads the maximum
     * velocity from the view configuration of the pointer node's layout node. Velocity is
     * calculated per axis with that maximum passed in. Afterwards both axes' sample buffers and
     * indexes, and the last event time, are cleared, so the next gesture starts with no samples.
     */
    private fun resetVelocity(scope: Any?): Any {
        val velocityTracker = capturedA as VelocityTracker
        val yTracker = velocityTracker.yAxis
        val xTracker = velocityTracker.xAxis
        val pointerNode = capturedB as PointerNode
        val flingNode = capturedC as FlingNode
        CoreUtils.addPointerChange(velocityTracker, scope as PointerChange, 0L)
        val maxVelocity = Nodes.requireLayoutNode(pointerNode).viewConfiguration.maximumVelocity()
        val maximum = Geometry.velocity(maxVelocity, maxVelocity)
        // Both axes receive the same maximum, so any value not strictly greater than 0 is
        // reported, including NaN, because comparisons with NaN are false.
        if (!(Velocity.x(maximum) > 0.0f) || !(Velocity.y(maximum) > 0.0f)) {
            InlineErrors.illegalArgument(
                "maximumVelocity should be a positive value. You specified=" + Velocity.describe(maximum)
            )
        }
        // Velocity is computed here, before the sample buffers are cleared below; the clearing
        // discards the samples this calculation reads.
        val velocity = Geometry.velocity(
            xTracker.calculateVelocity(Velocity.x(maximum)),
            yTracker.calculateVelocity(Velocity.y(maximum))
        )
        xTracker.samples.fill(null, 0, xTracker.samples.size)
        xTracker.index = 0
        yTracker.samples.fill(null, 0, yTracker.samples.size)
        yTracker.index = 0
        velocityTracker.lastEventTime = 0L
        // A velocity event is offered only when the fling node has a channel. A NaN component on
        // either axis is replaced with 0, so the event always carries finite-or-zero numbers
        // rather than NaN.
        val channel = flingNode.velocityChannel
        if (channel != null) {
            val amount = Geometry.velocity(
                if (Velocity.x(velocity).isNaN()) 0.0f else Velocity.x(velocity),
                if (!Velocity.y(velocity).isNaN()) Velocity.y(velocity) else 0.0f
            )
            channel.offer(VelocityEvent(amount))
        }
        return Unit
    }
}
