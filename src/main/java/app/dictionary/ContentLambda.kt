/*
 * Runs one of several composable bodies around a wrapped content lambda, picked by kind and called
 * as a Function2 of Composer and changed flags. Kind 0 calls the content directly. Kinds 1 to 3
 * hand it to RoundedCard, OptionsContent and SnackContent. Kind 4 provides a right-to-left layout
 * direction and re-enters this class with kind 5. Kind 5, like any other unlisted kind, emits a
 * full-width column that is rounded, bordered and padded, and composes the content inside it, so
 * kind 4 yields that same card laid out right to left.
 */
package app.dictionary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.ui.AppTheme
import app.ui.SnackContent

/** Composable bodies that wrap [content]; [kind] selects which one runs. */
internal class ContentLambda(
  private val content: ComposableLambda,
  private val kind: Int,
) : Function2<Composer, Int, Unit> {

  /**
   * The changed value is accepted but dropped; only content and kind are kept.
   */
  constructor(content: ComposableLambda, changed: Int, kind: Int) : this(content, kind)

  override fun invoke(composer: Composer, changed: Int) {
    when (kind) {
        0 -> {
            // Composes only when the low two bits of changed differ from 2 or the composer does
            // not allow skipping; otherwise the whole group is skipped.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                content.invoke(composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
        }
        1 -> {
            // The caller's changed flags are not forwarded; a fixed value from updateChangedFlags
            // is passed instead.
            RoundedCard(content, composer, updateChangedFlags(7))
        }
        2 -> {
            OptionsContent(content, composer, updateChangedFlags(7))
        }
        3 -> {
            SnackContent(content, composer, updateChangedFlags(7))
        }
        4 -> {
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // Lay the card out right-to-left.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl,
                    rememberComposableLambda(1727972839, true, ContentLambda(content, 5), composer),
                    composer,
                    56,
                )
            } else {
                composer.skipToGroupEnd()
            }
        }
        else -> {
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // One radius feeds both the clip and the border shape, so the outline follows the
                // clipped corners.
                val cornerRadius = 22
                val clipped = Modifier.fillMaxWidth(1f).clip(RoundedCornerShape(cornerRadius.dp))
                val colors = AppTheme.colors
                val modifier = clipped
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(cornerRadius.dp))
                    .padding(20.dp)
                val measurePolicy =
                    columnMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.Start, composer, 6)
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val localMap = composer.currentCompositionLocalMap
                val materialized = composer.materializeModifier(modifier)
                val factory = ComposeUiNode.Constructor
                // Emit the column's layout node.
                composer.startReusableNode()
                // A new node is created only while inserting; on recomposition the existing node
                // is reused.
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                // The key hash is stored and pushed to the node only when inserting or when it
                // differs from the remembered value.
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    composer.updateRememberedValue(keyHash)
                    composer.apply(keyHash, ComposeUiNode.SetCompositeKeyHash)
                }
                Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                // Content is composed between the node start and endNode, so what it emits becomes
                // children of this column.
                content.invoke(composer, 0)
                composer.endNode()
            } else {
                composer.skipToGroupEnd()
            }
        }
      }
  }
}
