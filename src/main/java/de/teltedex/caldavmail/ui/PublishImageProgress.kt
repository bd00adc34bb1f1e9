package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.LoadedMessageContent
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext

/** Shortest time between two shown partial states while remote images load. */
private val ImageProgressInterval = 250.milliseconds

/**
 * Shows [partial], a state of the open message with part of its remote images, in the reader —
 * only while the reader still shows [readerIdentity], and, unless [force], at most once per
 * [ImageProgressInterval] (the last time is kept in [imageProgressClock]). [onPublished] runs after
 * a shown state.
 */
internal suspend fun publishImageProgress(
    readerUiContext: CoroutineContext,
    readerIdentity: Any?,
    imageProgressClock: Array<TimeMark?>,
    currentReaderIdentity: State<Any?>,
    content: MutableState<LoadedMessageContent?>,
    loadExternalImages: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    imageUpdateFinished: MutableState<Boolean>,
    imageUpdateVersion: MutableState<Int>,
    partial: LoadedMessageContent,
    force: Boolean = false,
    onPublished: () -> Unit = {},
) = withContext(readerUiContext) {
    if (currentReaderIdentity.value !== readerIdentity) return@withContext
    val last = imageProgressClock[0]
    if (!force && last != null && last.elapsedNow() < ImageProgressInterval) return@withContext
    imageProgressClock[0] = TimeSource.Monotonic.markNow()
    content.value = partial
    loadExternalImages.value = true
    loading.value = false
    imageUpdateFinished.value = false
    imageUpdateVersion.value++
    onPublished()
}
