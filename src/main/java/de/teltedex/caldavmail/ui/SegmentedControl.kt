package de.teltedex.caldavmail.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The space between a segmented control and its neighbours. */
val SegmentGap = 8.dp

/** One choice of a [SegmentedControl]: the [value] it stands for and its [label]. */
data class SegmentedOption<T>(val value: T, val label: String)

/** A row of joined buttons of which exactly one, [selected], is chosen. */
@Composable
fun <T> SegmentedControl(
    options: List<SegmentedOption<T>>,
    selected: T,
    onSelected: (T) -> Unit,
    enabled: Boolean = true,
) {
    SingleChoiceSegmentedButtonRow {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option.value == selected,
                onClick = { onSelected(option.value) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                enabled = enabled,
                label = { Text(option.label) },
            )
        }
    }
}
