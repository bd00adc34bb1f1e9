@file:JvmName("NotesIndentsKt")

package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.PreferencesStore

const val NotesIndentMin = 50
const val NotesIndentMax = 400
private const val NotesIndentDefault = 300
private const val NotesIndentPreference = "notes-indents"

suspend fun PreferencesStore.loadNotesIndents(): NotesIndents =
    NotesIndents.decode(loadUiValue(NotesIndentPreference))

suspend fun PreferencesStore.saveNotesIndents(indents: NotesIndents) {
    saveUiValue(NotesIndentPreference, indents.encode())
}

/**
 * Turns the settings into the CSS that styles the editor: custom properties on #editor, the
 * paragraph indent levels up to .ql-indent-8 when [paragraph] differs from the default, and the
 * rules for bulleted and numbered lists.
 */
fun NotesIndents.editorCss(): String = buildString {
    val root = "#editor .ql-editor"
    append("#editor{")
    append("--morga-paragraph-indent:${paragraph / 100.0}em;")
    append("--morga-bullet-indent:${bullet / 100.0}em;")
    append("--morga-numbered-indent:${numbered / 100.0}em;")
    // A flush list starts at 0em; otherwise the first level is one full step in.
    append("--morga-first-bullet-indent:${(if (bulletFlush) 0.0 else bullet / 100.0)}em;")
    append("--morga-first-numbered-indent:${(if (numberedFlush) 0.0 else numbered / 100.0)}em;")
    append("}")
    // Indent rules are written only for a non-default step; at 300 the editor's own level padding
    // is used.
    if (paragraph != NotesIndentDefault) {
        for (level in 1..8) {
            // Level 3 with step 250 gives 7.5em; list items and right-to-left lines are excluded
            // here and styled by listCss.
            append("$root .ql-indent-$level:not(li):not(.ql-direction-rtl){padding-left:${level * paragraph / 100.0}em}")
        }
    }
    listCss(root, "bullet", bullet, bulletFlush)
    listCss(root, "ordered", numbered, numberedFlush)
}

private fun StringBuilder.listCss(root: String, kind: String, step: Int, flush: Boolean) {
    val first = "$root li[data-list=$kind]:not(.ql-direction-rtl):not([class*=\"ql-indent-\"])"
    // The first level is shifted left by 1.5em against its step, with the marker aligned left.
    val firstIndent = if (flush) 0 else step
    // Offsets the first level by 1.5em, so a 300 step gives 1.5em and a flush list gives -1.5em,
    // pulling the marker into the margin.
    append("$first{margin-left:${(firstIndent - 150) / 100.0}em}")
    append("$first > .ql-ui:before{text-align:left}")
    // At the default step no level rules are written for any level; margin and alignment above are
    // always written.
    if (step == NotesIndentDefault) return
    for (level in 1..8) {
        // Room for the list marker; numbered markers get more room the deeper the level.
        val marker = when (kind) {
            "ordered" -> 35 + 80 * (level + 1)
            else -> 150
        }
        // For step 300 at numbered level 2: (2 * 300 + 35 + 80 * 3) / 100 = 8.75em.
        append("$root li[data-list=$kind]:not(.ql-direction-rtl).ql-indent-$level")
        append("{padding-left:${(level * step + marker) / 100.0}em}")
    }
}
