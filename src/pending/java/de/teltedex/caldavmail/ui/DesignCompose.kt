/*
 * Renders an email compose form whose typed values live only in local remembered state and are
 * never handed out, since both callbacks take no arguments. A header, a field column that scrolls
 * and fills the leftover height, and a fixed action row stack top to bottom.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Compose screen: on desktop the CC and BCC fields are always shown, otherwise they are toggled.
@Composable
internal fun DesignCompose(desktop: Boolean, onCancel: () -> Unit, onSend: () -> Unit, modifier: Modifier) {
    // The recipient starts with a sample address while the others start empty; each value is
    // remembered, so all reset when this screen leaves the composition.
    var to by remember { mutableStateOf("recipient@mail.example") }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // The toggle matters only when desktop is false; hiding the fields keeps any cc and bcc text,
    // because those values are held in their own state.
    var expanded by remember { mutableStateOf(false) }
    var cc by remember { mutableStateOf("") }
    var bcc by remember { mutableStateOf("") }
    Column(modifier = modifier.fillMaxHeight().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(designText("compose"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("sender@mail.example", style = MaterialTheme.typography.bodySmall, color = MorgaDesign.muted)
        // weight(1f) gives this column whatever height the header and button row leave, so only
        // the fields scroll and the actions stay in view.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the To field is single-line; Cc, Bcc and Subject can wrap onto more lines.
            OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), label = { Text("To") }, singleLine = true, shape = MorgaDesign.control)
            if (!desktop) TextButton(onClick = { expanded = !expanded }) { Text("CC / BCC") }
            if (desktop || expanded) {
                OutlinedTextField(cc, { cc = it }, Modifier.fillMaxWidth(), label = { Text("Cc") }, shape = MorgaDesign.control)
                OutlinedTextField(bcc, { bcc = it }, Modifier.fillMaxWidth(), label = { Text("Bcc") }, shape = MorgaDesign.control)
            }
            OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text("Subject") }, shape = MorgaDesign.control)
            // The body is at least 180dp tall and grows with its text inside the scrolling column.
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth().heightIn(min = 180.dp), placeholder = { Text("Message") }, shape = MorgaDesign.control)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Send passes none of the typed values.
            DesignAction(designText("send_demo"), DesignIcon.Forward, primary = true, onClick = onSend)
            DesignAction(designText("cancel"), onClick = onCancel)
        }
    }
}
