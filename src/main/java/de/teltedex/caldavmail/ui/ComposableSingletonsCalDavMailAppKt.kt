package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The button labels of CalDavMailApp's pending series-move list (CalendarWorkspaceMoveItem). */
internal object ComposableSingletonsCalDavMailAppKt {
    /**
     * Held as object values, so every use shares one lambda instance; the text is translated when
     * composed.
     */
    val lambda_651102237: @Composable RowScope.() -> Unit = { Text(tr("calendar.version_review_action")) }

    val lambda_718175727: @Composable RowScope.() -> Unit = { Text(tr("action.cancel")) }
}
