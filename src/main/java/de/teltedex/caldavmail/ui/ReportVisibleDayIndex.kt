package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State

// Day list indices are shifted by 10000 so that index 10000 is day offset 0.
internal fun reportVisibleDayIndex(index: Int?, reportVisibleDay: State<(Int) -> Unit>) {
    // A null index reports nothing; otherwise index 10003 reports day offset 3.
    index?.let { reportVisibleDay.value(it - 10000) }
}
