package de.teltedex.caldavmail.domain

/** The desktop has no workspace widgets, so there are no widget labels to refresh. */
fun refreshWorkspaceWidgetLabels() {}
