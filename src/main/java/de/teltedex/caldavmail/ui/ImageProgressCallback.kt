/*
 * Hands a partial image-loading result, and the reader's shared UI state, to publishImageProgress.
 * It also passes a trailing block that publishImageProgress may run, which records automatic image
 * progress and chooses the next image action.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.LoadedMessageContent

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark

/** Gibt einen Teilstand des Bildladens an publishImageProgress weiter. */
internal suspend fun imageProgressCallback(
    partial: LoadedMessageContent,
    imagesAllowed: Boolean,
    autoImageProgress: Ref.BooleanRef,
    imageAction: MutableState<ReaderImageAction?>,
    readerUiContext: CoroutineContext,
    readerIdentity: Any?,
    imageProgressClock: Array<TimeMark?>,
    currentReaderIdentity: State<Any?>,
    content: MutableState<LoadedMessageContent?>,
    loadExternalImages: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    imageUpdateFinished: MutableState<Boolean>,
    imageUpdateVersion: MutableState<Int>,
) = publishImageProgress(
    readerUiContext,
    readerIdentity,
    imageProgressClock,
    currentReaderIdentity,
    content,
    loadExternalImages,
    loading,
    imageUpdateFinished,
    imageUpdateVersion,
    partial,
    imagesAllowed,
) {
    // Writes through the shared Ref, so the caller holding autoImageProgress sees the change.
    autoImageProgress.element = true
    // If images are allowed, the action is LOAD_IMAGES; otherwise it is LOAD_PROVIDER.
    imageAction.value = if (imagesAllowed) ReaderImageAction.LOAD_IMAGES else ReaderImageAction.LOAD_PROVIDER
}
