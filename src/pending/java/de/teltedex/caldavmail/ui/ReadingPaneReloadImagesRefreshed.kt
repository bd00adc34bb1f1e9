/*
 * Passes a partial message content update to publishImageProgress with keepLoadingCursor set. The
 * reader's context, identity, progress clock and UI state go through unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.LoadedMessageContent

import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeMark

internal suspend fun readingPaneReloadImagesRefreshed(partial: LoadedMessageContent, readerUiContext: CoroutineContext, readerIdentity: Any, imageProgressClock: Array<TimeMark>, currentReaderIdentity: State<Any?>, content: MutableState<LoadedMessageContent?>, loadExternalImages: MutableState<Boolean>, loading: MutableState<Boolean>, imageUpdateFinished: MutableState<Boolean>, imageUpdateVersion: MutableState<Int>) {
    // The clock array is passed by reference. Any mark publishImageProgress stores in it is
    // visible to the caller's later progress updates.
    publishImageProgress(
        readerUiContext = readerUiContext,
        readerIdentity = readerIdentity,
        clock = imageProgressClock,
        currentReaderIdentity = currentReaderIdentity,
        content = content,
        loadExternalImages = loadExternalImages,
        loading = loading,
        imageUpdateFinished = imageUpdateFinished,
        imageUpdateVersion = imageUpdateVersion,
        update = partial,
        keepLoadingCursor = true
    )
}
