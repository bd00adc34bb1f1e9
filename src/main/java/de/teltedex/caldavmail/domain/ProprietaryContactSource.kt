package de.teltedex.caldavmail.domain

/**
 * Third-party contact sources, each with its setting id and display label.
 */
enum class ProprietaryContactSource(val settingId: String, val label: String) {
    /**
     * The settingId values are the keys used in settings; changing them orphans saved choices.
     */
    WHATSAPP(settingId = "whatsapp", label = "WhatsApp"),
    SIGNAL(settingId = "signal", label = "Signal"),
    MEET(settingId = "meet", label = "Google Meet"),
}
