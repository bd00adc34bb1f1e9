package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// DesignFolderRow composable: a selectable folder row drawn as a bordered surface.
@Composable private fun DesignFolderRow(label: String, selected: Boolean, depth: Int, count: String, onClick: () -> Unit) { Surface(onClick, shape = MorgaDesign.control, color = if (selected) MorgaDesign.selected else Color.Transparent, border = BorderStroke(2.dp, if (selected) MorgaDesign.gold else Color.Transparent)) { Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp + (depth * 15).dp, vertical = 10.dp), Arrangement.spacedBy(9.dp), Alignment.CenterVertically) { Icon(Icons.Default.FolderOpen, null, Modifier.size(20.dp), tint = if (selected) MorgaDesign.teal else MorgaDesign.muted); Text(label, Modifier.weight(1f), color = MorgaDesign.textStrong, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Black else FontWeight.Bold); if (count.isNotBlank()) Text(count, color = MorgaDesign.muted, fontSize = 12.sp) } } }
