/*
 * Allows one desktop instance by taking an exclusive file lock on desktop-instance.lock under the
 * application root. A non-null result means this process holds the lock, and closing it releases
 * the lock and the channel.
 */
package de.teltedex.caldavmail.domain

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

fun acquireDesktopInstanceLock(): AutoCloseable? =
    acquireDesktopInstanceLockAt(WindowsStorageEnvironment.applicationRoot())

fun acquireDesktopInstanceLockAt(root: File): AutoCloseable? {
    // Throws IllegalStateException if the root cannot be created.
    check(root.isDirectory || root.mkdirs())
    val channel = FileChannel.open(
        root.resolve("desktop-instance.lock").toPath(),
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
    )
    val lock = try {
        channel.tryLock()
    } catch (e: OverlappingFileLockException) {
        null
    }
    if (lock == null) {
        channel.close()
        return null
    }
    return AutoCloseable {
        lock.release()
        channel.close()
    }
}
