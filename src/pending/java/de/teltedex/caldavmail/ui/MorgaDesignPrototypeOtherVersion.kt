/*
 * Builds a light Material 3 theme from the MorgaDesign palette and shapes, then draws the
 * prototype content inside it. A folder sidebar is also defined here. MorgaDesignPrototype keeps a
 * language state that starts at "EN" and passes it down along with the layout flag, pop-out
 * callback, initial-compose flag and icon. DesignFolders draws a compose button and then one
 * DesignFolderRow for each entry of sidebarNodes. A row is highlighted when its label equals
 * selected, and clicking it reports that label through onSelect.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MorgaDesignPrototype(
    desktop: Boolean,
    brandIcon: Painter?,
    onPopOut: ((Boolean) -> Unit)? = null,
    initialCompose: Boolean = false,
) {
    // Remembered so the choice survives recomposition. The MutableState itself is handed down, so
    // the content can both read and change the language.
    val language = remember { mutableStateOf("EN") }
    // Every container level except the highest maps to paper. The highest reuses the selected
    // tint, and ink serves as the colour on primary, secondary and surface.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = MorgaDesign.blue,
            primaryContainer = MorgaDesign.selected,
            onPrimaryContainer = MorgaDesign.ink,
            secondary = MorgaDesign.ink,
            secondaryContainer = MorgaDesign.selected,
            onSecondaryContainer = MorgaDesign.ink,
            background = MorgaDesign.background,
            onBackground = MorgaDesign.ink,
            surface = Color.White,
            onSurface = MorgaDesign.ink,
            onSurfaceVariant = MorgaDesign.muted,
            surfaceTint = MorgaDesign.blue,
            error = MorgaDesign.danger,
            outline = MorgaDesign.line,
            surfaceContainer = MorgaDesign.paper,
            surfaceContainerHigh = MorgaDesign.paper,
            surfaceContainerHighest = MorgaDesign.selected,
            surfaceContainerLow = MorgaDesign.paper,
        ),
        shapes = Shapes(
            small = MorgaDesign.control,
            medium = MorgaDesign.panel,
            large = MorgaDesign.panel,
        ),
    ) {
        morgaDesignPrototypeContent(
            desktop = desktop,
            onPopOut = onPopOut,
            initialCompose = initialCompose,
            brandIcon = brandIcon,
            language = language,
        )
    }
}

@Composable
internal fun DesignFolders(selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier, onCompose: () -> Unit, compact: Boolean) {
    // The first argument of heightIn is the minimum height, so a compact sidebar reserves at least
    // 190dp and a wide one at least 128dp.
    Column(
        modifier = modifier
            .heightIn(if (compact) 190.dp else 128.dp)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Button(
            onClick = onCompose,
            modifier = Modifier.fillMaxWidth().heightIn(min = DesignMetrics.targetMin),
            shape = MorgaDesign.control,
            colors = ButtonDefaults.buttonColors(containerColor = MorgaDesign.blue, contentColor = Color.White),
        ) {
            DesignGlyph(DesignIcon.Edit, Color.White, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // Only the label text is localised; the button icon and its colours are fixed.
            Text(strings().compose, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        val labels = strings()
        val names = labels.folders
        // Badge text is matched to folders by position: index 0 shows "2" and index 3 shows "12".
        // getOrElse returns "" for nodes beyond this list, so those rows get no badge.
        val counts = listOf("2", "", "", "12", "", "", "", "")
        // names is indexed by the same position as sidebarNodes, so strings().folders must have at
        // least as many entries. The label, not the displayed name, is compared with selected and
        // sent to onSelect.
        sidebarNodes.forEachIndexed { index, (label, depth) ->
            DesignFolderRow(names[index], label == selected, depth, counts.getOrElse(index) { "" }) { onSelect(label) }
        }
    }
}

@Composable
private fun DesignFolderRow(label: String, selected: Boolean, depth: Int, count: String, onClick: () -> Unit) {
    Surface(
        selected = selected,
        onClick = onClick,
        shape = MorgaDesign.control,
        color = if (selected) MorgaDesign.selected else Color.Transparent,
    ) {
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(start = (8 + depth * 18).dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DesignGlyph(DesignIcon.Folder, if (selected) MorgaDesign.blue else MorgaDesign.muted, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // Weight 1f makes the name take the leftover width, which pushes any count to the
            // row's end. A single line keeps long names from growing the row.
            Text(label, Modifier.weight(1f), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            // An empty string means no badge is drawn.
            if (count.isNotEmpty()) Text(count, color = MorgaDesign.blue, style = MaterialTheme.typography.labelMedium)
        }
    }
}
