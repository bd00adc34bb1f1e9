/*
 * Passes one partial image-load result to publishImageProgress, with every reader state holder
 * passed through unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.LoadedMessageContent

import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeMark

internal suspend fun reloadImagesRefresh(
  partial: LoadedMessageContent,
  readerUiContext: CoroutineContext,
  readerIdentity: Any,
  imageProgressClock: Array<TimeMark?>,
  currentReaderIdentity: State<Any?>,
  content: MutableState<LoadedMessageContent?>,
  loadExternalImages: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  imageUpdateFinished: MutableState<Boolean>,
  imageUpdateVersion: MutableState<Int>,
) {
  // force is fixed to true for every partial result. The shared imageProgressClock array and the
  // identity pair are passed through as given.
  publishImageProgress(
    readerUiContext = readerUiContext,
    readerIdentity = readerIdentity,
    imageProgressClock = imageProgressClock,
    currentReaderIdentity = currentReaderIdentity,
    content = content,
    loadExternalImages = loadExternalImages,
    loading = loading,
    imageUpdateFinished = imageUpdateFinished,
    imageUpdateVersion = imageUpdateVersion,
    partial = partial,
    force = true,
  )
}
