package de.teltedex.caldavmail.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

/** Activates a focused control when Enter or NumPad Enter is pressed down. */
internal fun Modifier.onEnterKeyDown(onActivate: () -> Unit): Modifier =
    onKeyEvent { event ->
        val isEnter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (isEnter) onActivate()
        // Returning true consumes the Enter press so it does not reach other handlers.
        isEnter
    }
