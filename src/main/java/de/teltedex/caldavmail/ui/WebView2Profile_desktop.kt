package de.teltedex.caldavmail.ui

import java.io.File

/**
 * Lazy, so the sweep of old profiles and the shutdown hook happen once per process, on first use.
 */
private val webView2ProfilePath: String by lazy {
    val root = File(System.getProperty("java.io.tmpdir"), "MOrga/webview2")
        .apply { mkdirs() }
    // Profile directories untouched for seven days, 604,800,000 ms, are removed from earlier runs.
    val staleBefore = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1_000L
    // listFiles returns null for an unreadable directory, which skips the sweep. A failed delete
    // is ignored so startup goes on.
    root.listFiles().orEmpty()
        .filter { it.isDirectory && it.lastModified() < staleBefore }
        .forEach { runCatching { it.deleteRecursively() } }

    // Each process gets its own profile directory, deleted again on exit.
    File(root, "session-${ProcessHandle.current().pid()}").apply {
        mkdirs()
        Runtime.getRuntime().addShutdownHook(
            Thread({ runCatching { deleteRecursively() } }, "morga-webview2-cleanup"),
        )
    }.absolutePath
}

internal fun webView2ProfileDirectory(): String = webView2ProfilePath
