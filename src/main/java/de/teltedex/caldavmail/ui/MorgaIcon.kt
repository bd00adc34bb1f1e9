/*
 * Names the icons the UI can refer to; the enum itself carries no drawing data.
 */
package de.teltedex.caldavmail.ui

enum class MorgaIcon {
    FOLDER,
    MOVE_TO_FOLDER,
    COPY_TO_FOLDER,
    DELETE,
    MAIL,
    CALENDAR,
    NOTES_TASKS,
    SETTINGS,
    SELECT,
    FILTER,
    SEARCH,
    CLOSE,
    SHARE,
    ATTACHMENT,
    PHONE,
    MAP_PIN,
    REFRESH
}
