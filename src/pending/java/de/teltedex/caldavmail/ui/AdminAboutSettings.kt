/*
 * Shows an about list of two label/value rows, the app name and the build's version name, in a
 * vertically scrolling column with a divider between rows.
 */
package de.teltedex.caldavmail.ui
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import de.teltedex.caldavmail.domain.availableLanguages
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// Moved as is from AdminTranslationSettings.kt: Android only (BuildConfig.VERSION_NAME).
@Composable
fun AdminAboutSettings() {
    val labels = remember {
        // Keeps only the part before the first '+': a version name of 2.4.0+17 shows as 2.4.0, and
        // a name without '+' shows whole. remember without keys builds the list once for this
        // composition.
        listOf("app" to "MorgaMail", "version" to BuildConfig.VERSION_NAME.substringBefore('+'))
    }
    // The column scrolls so that rows stay reachable on short screens; rows sit 10 dp apart.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each pair is destructured into the key passed to aboutLabel and the value shown beside
        // it.
        labels.forEachIndexed { index, (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // weight(1f) gives the label all the width the value does not need, so the bold
                // value sits at the row's end.
                Text(label.aboutLabel(), modifier = Modifier.weight(1f))
                Text(value, fontWeight = FontWeight.SemiBold)
            }
            // A divider follows every row but the last; with the two rows here, exactly one
            // divider is drawn.
            if (index < labels.lastIndex) HorizontalDivider()
        }
    }
}
