/*
 * Builds the composable for one entry of a lazy mail list from callbacks, selection sets and
 * layout settings fixed at construction. A non-null tableSort selects the desktop table row;
 * otherwise a swipeable MailRow is drawn, optionally animated when rows move. The instance is
 * invoked per index inside a LazyItemScope. Each per-mail lambda is remembered against its inputs,
 * so recomposition reuses it while the mail and callbacks stay the same.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.MailSwipeAction

/**
 * Renders a single mail row (desktop table row or [MailRow]).
 */
internal class MailListItemContent(
    private val items: List<PreviewMail>,
    private val onToggleSelection: (PreviewMail) -> Unit,
    private val selectionMode: Boolean,
    private val onSelect: (PreviewMail) -> Unit,
    private val tableSort: DesktopMailSort?,
    private val selectedMailIds: Set<String>,
    private val contextMailIds: Set<String>,
    private val widths: Map<String, Float>,
    private val rowModifier: @Composable (PreviewMail) -> Modifier,
    private val onDoubleClick: ((PreviewMail) -> Unit)?,
    private val animateRowPlacement: Boolean,
    private val selectionEnabled: Boolean,
    private val longPressSelectionEnabled: Boolean,
    private val swipeLeftAction: MailSwipeAction,
    private val swipeRightAction: MailSwipeAction,
    private val mailRowHeightDp: Int,
    private val mailLineSpacingDp: Int,
    private val swipeEnabled: Boolean,
    private val onSwipe: (PreviewMail, MailSwipeAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val mail = items[index]
        // Keyed on selectionMode too, so a click toggles selection after selection mode turns on
        // instead of still opening the mail.
        val selectMail = remember(selectionMode, onToggleSelection, mail, onSelect) {
            { if (selectionMode) onToggleSelection(mail) else onSelect(mail) }
        }
        // Stays null without a double-click handler, leaving both row kinds without double-click
        // behaviour.
        val openMail = onDoubleClick?.let { action -> remember(action, mail) { { action(mail) } } }
        // Any non-null sort picks the table layout; the sort value itself is not read here.
        if (tableSort != null) {
            DesktopMailTableRow(
                mail = mail,
                selected = mail.id in selectedMailIds,
                contextHighlighted = mail.id in contextMailIds,
                widths = widths,
                modifier = rowModifier(mail),
                onClick = selectMail,
                onDoubleClick = openMail,
            )
        } else {
            // Moved rows slide over 200 ms linearly and removed rows fade out in 120 ms. Fade-in
            // is off, so inserted rows appear at once.
            val animModifier = if (animateRowPlacement) {
                with(scope) {
                    Modifier.animateItem(
                        fadeInSpec = null,
                        placementSpec = tween(
                            durationMillis = 200,
                            easing = LinearEasing,
                        ),
                        fadeOutSpec = tween(120),
                    )
                }
            } else {
                Modifier
            }
            // Both row kinds derive selected and contextHighlighted from id membership, so a mail
            // can be both at once.
            MailRow(
                mail = mail,
                modifier = animModifier,
                swipeLeftAction = swipeLeftAction,
                swipeRightAction = swipeRightAction,
                mailRowHeightDp = mailRowHeightDp,
                mailLineSpacingDp = mailLineSpacingDp,
                selected = mail.id in selectedMailIds,
                contextHighlighted = mail.id in contextMailIds,
                selectionActive = selectionMode,
                swipeEnabled = swipeEnabled,
                rowModifier = rowModifier(mail),
                onClick = selectMail,
                onLongClick = if (selectionEnabled && longPressSelectionEnabled) {
                    // Long press starts selection only when both flags allow it.
                    remember(onToggleSelection, mail) { { onToggleSelection(mail) } }
                } else {
                    // Null disables long press on the row entirely.
                    null
                },
                onDoubleClick = openMail,
                onSwipe = remember(onSwipe, mail) { { action: MailSwipeAction -> onSwipe(mail, action) } },
            )
        }
    }
}
