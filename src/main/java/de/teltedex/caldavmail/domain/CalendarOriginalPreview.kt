/*
 * Decides whether the original preview is on and which API base URL to use. The fixed URL is used
 * unless preview is on and a loopback address is requested; that address must match the pattern
 * exactly and loses any trailing slash.
 */
package de.teltedex.caldavmail.domain

internal val calendarOriginalsEnabled: Boolean
    get() = true

internal fun calendarOriginalAndroidPreviewAllowed(
    packageName: String?,
    debuggable: Boolean,
): Boolean = debuggable && packageName == "org.example.app.originaltest"

internal fun calendarOriginalPreviewApiUrl(
    preview: Boolean,
    request: String?,
): String =
    if (!preview || request.isNullOrEmpty()) {
        "https://calendar.example/api/v1"
    } else {
        // The port must fall in 1 to 65535, so 8080 passes while 0 or 70000 fail.
        require(Regex("^http://127[.]0[.]0[.]1:([0-9]{1,5})/api/v1/?$").matchEntire(request)
            ?.let { it.groupValues[1].toInt() in 1..65_535 } == true) {
            "The isolated original preview API must use http://127.0.0.1:<port>/api/v1."
        }
        request.removeSuffix("/")
    }
