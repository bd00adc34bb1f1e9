package de.teltedex.caldavmail.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class CalDavMailAppTest {
    @Test
    fun startComposesTheRootAndSwitchesSections() = runComposeUiTest {
        val preferences = defaultPreferencesStore()
        setContent {
            CalDavMailApp(preferences, DesktopMailListSettings(preferences), NotesWindowClose())
        }
        onNodeWithText("E-Mail").assertExists()
        onNodeWithContentDescription("Kalender").performClick()
        onNodeWithText("Kalender").assertExists()
        onNodeWithContentDescription("Notizen").performClick()
        onNodeWithText("Notizen").assertExists()
        // Leaving the notes saves the open editor first, then switches.
        onNodeWithContentDescription("Kontakte").performClick()
        waitUntil { onAllNodes(hasText("Kontakte")).fetchSemanticsNodes().isNotEmpty() }
    }
}

