package de.teltedex.caldavmail.ui

// Icons des Design-Satzes.
enum class DesignIcon {
    // Navigation/Aktionen
    Mail, Calendar, Folder, Settings, New, Search, Back, Reply, Forward, Trash, More, Check, Chevron,
}
