/*
 * Draws a capsule-shaped action button and keeps a few small state setters for sections, compose
 * mode and language. The button's fill, text and border colors come from its active, primary,
 * danger and enabled flags through two helper functions. Its focus is kept in remembered state
 * that onFocusChanged updates, and that state sets the border's width and color.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaLanguage

@Composable
private fun DesignAction(
    label: String,
    icon: DesignIcon? = null,
    active: Boolean = false,
    primary: Boolean = false,
    danger: Boolean = false,
    iconOnly: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Kept across recompositions by remember. It is set only by the onFocusChanged callback
    // through designActionSetFocused, and each change redraws the border.
    val focused = remember { mutableStateOf(false) }
    val colors = MorgaDesign.colors
    // The fill fades to a new color when the flags change. The content color below is not
    // animated, so the text and glyph switch at once.
    val containerColor by animateColorAsState(
        targetValue = designActionContainerColor(active, primary, danger),
        label = "bubble_action_container"
    )
    val contentColor = designActionContentColor(enabled, active, primary, danger)
    // The state text read for an active button follows MorgaDesign.isGerman rather than the
    // label's language.
    val selectedDescription = if (MorgaDesign.isGerman) "aktiv" else "active"

    Surface(
        onClick = onClick,
        shape = MorgaDesign.capsule,
        color = containerColor,
        contentColor = contentColor,
        border = BorderStroke(
            width = if (focused.value) 2.dp else 1.dp,
            color = when {
                // Focus is checked first. A focused danger button gets a 2dp blue border, not a
                // red one.
                focused.value -> colors.blue
                active || primary -> colors.blue
                danger -> colors.red
                else -> colors.outline
            }
        ),
        modifier = modifier
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes the whole button one accessibility node. An iconOnly
                // button still exposes its label this way.
                contentDescription = label
                if (active) {
                    stateDescription = selectedDescription
                }
            }
            .onFocusChanged { designActionSetFocused(focused, it.isFocused) },
        enabled = enabled
    ) {
        // The minimum height of 48dp holds even for iconOnly buttons, which only get narrower
        // horizontal padding.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(horizontal = if (iconOnly) 12.dp else 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) DesignGlyph(icon, contentColor)
            if (!iconOnly) {
                // The 8dp gap appears only when both an icon and the label are shown.
                if (icon != null) Spacer(Modifier.width(8.dp))
                Text(
                    label,
                    color = contentColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // The 16dp check mark is drawn in MorgaDesign.Blue, not contentColor, so it stays blue
            // when the button is disabled.
            if (active && !iconOnly) {
                Spacer(Modifier.width(8.dp))
                DesignGlyph(DesignIcon.Check, MorgaDesign.Blue, Modifier.size(16.dp))
            }
        }
    }
}

private fun designActionSetFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }

@Composable
private fun designActionContainerColor(active: Boolean, primary: Boolean, danger: Boolean): Color {
    val colors = MorgaDesign.colors
    // Active wins over primary and danger, so active plus danger gives blue at 0.14 alpha. Primary
    // and plain both give surface and differ only by border color.
    return when {
        active -> colors.blue.copy(alpha = 0.14f)
        primary -> colors.surface
        danger -> colors.red.copy(alpha = 0.08f)
        else -> colors.surface
    }
}

@Composable
private fun designActionContentColor(
    enabled: Boolean,
    active: Boolean,
    primary: Boolean,
    danger: Boolean
): Color {
    val colors = MorgaDesign.colors
    return when {
        // Disabled is checked first, so any disabled button gets muted text at 0.55 alpha, while
        // its fill still follows the other flags.
        !enabled -> colors.onSurfaceMuted.copy(alpha = 0.55f)
        active -> colors.blue
        primary -> colors.onSurface
        danger -> colors.red
        else -> colors.onSurface
    }
}

// Switches to the chosen section and leaves compose mode.
private fun morgaDesignSelectSection(
    index: Int,
    section: MutableState<Int>,
    composing: MutableState<Boolean>
) { morgaDesignSetSection(section, index); morgaDesignSetComposing(composing, false) }

private fun morgaDesignSetSection(section: MutableState<Int>, value: Int) { section.value = value }

private fun morgaDesignSetComposing(composing: MutableState<Boolean>, value: Boolean) { composing.value = value }

private fun morgaDesignLanguage(language: MutableState<MorgaLanguage>): MorgaLanguage = language.value

// Shows the code of the language the toggle switches to.
@Composable
private fun RowScope.morgaDesignLanguageText(language: MutableState<MorgaLanguage>) {
    Text(
        text = if (morgaDesignLanguage(language) == MorgaLanguage.GERMAN) "EN" else "DE",
        color = Color.White
    )
}
