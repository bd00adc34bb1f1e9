/*
 * Renders a mail reader body and a calendar day cell in Compose, and provides setters that write
 * compose-form and calendar values into MutableState holders owned by the caller. The reader body
 * stacks a greeting, body text chosen by key, and a signature, and any composable reading those
 * states recomposes when a setter changes them.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun designReaderBody(desktop: Boolean, key: String, index: Int) {
    Column(Modifier.fillMaxWidth().padding(if (desktop) 26.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(designText("greeting"))
        // The lookup name is built from the key, so key "x" reads the text for "body_x".
        Text(designText("body_$key"), style = MaterialTheme.typography.bodyLarge)
        // Only the item at index 0 gets the bordered panel.
        if (index == 0) Surface(shape = MorgaDesign.control, color = MorgaDesign.paper, border = BorderStroke(1.dp, MorgaDesign.line)) {
            Column(Modifier.fillMaxWidth()) { }
        }
        Text(designText("signature"), color = MorgaDesign.muted)
    }
}

private fun designComposeOnTo(to: MutableState<String>, value: String) {
    to.value = value
}

private fun designComposeOnCc(cc: MutableState<String>, value: String) {
    cc.value = value
}

private fun designComposeOnBcc(bcc: MutableState<String>, value: String) {
    bcc.value = value
}

private fun designComposeOnSubject(subject: MutableState<String>, value: String) {
    subject.value = value
}

private fun designComposeOnBody(body: MutableState<String>, value: String) {
    body.value = value
}

/**
 * Stores the day number itself as the view value, so selecting day 6 sets view to 6.
 */
private fun designCalendarOnSelect(day: Int, view: MutableState<Int>) {
    view.value = day
}

@Composable
private fun designCalendarDay(date: Int) {
    Column(Modifier.padding(8.dp)) {
        // Dates above 30 still produce the padded column but no text, so 31 yields a blank cell.
        if (date <= 30) {
            Text(date.toString(), fontWeight = FontWeight.SemiBold)
            // Only date 6 gets the blue dot, and a 4dp corner radius on an 8dp box makes it a
            // circle.
            if (date == 6) Box(Modifier.padding(top = 6.dp).size(8.dp).background(MorgaDesign.blue, RoundedCornerShape(4.dp)))
        }
    }
}
