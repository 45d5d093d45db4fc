package ru.daltalio.reader

import android.content.res.Resources
import android.text.TextPaint
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun previous(
    appearance: ReaderAppearance,
    resources: Resources,
    font: Int,
    position: ReadingPosition,
    segment: StorySegment?,
    guard: ReaderNavigationRequestGuard,
    readonly: Boolean,
    reading: ReadingStore,
    scope: CoroutineScope,
    notebook: NotebookStore,
    textState: MutableState<String>,
    anchors: PageAnchors,
    sizeState: MutableState<IntSize>,
    manifest: OriginalManifest,
    onError: (String) -> Unit,
    world: StoryWorld?,
    previousJob: MutableState<Job?>,
    onPosition: (ReadingPosition) -> Unit,
    inspection: MutableState<ReadingPosition?>,
    notice: MutableState<String?>,
    repository: BookRepository,
    latestPosition: State<ReadingPosition?>
) {
    val paint = appearance.paint(resources, font)
    fun offset(text: String) = previousOffset(
        position,
        anchors,
        paint,
        appearance,
        font,
        sizeState,
        text,
        position.offset
    )
    when {
        // Inside a fragment, stepping back only moves the offset to the previous page start.
        position.offset > 0 -> rememberPosition(
            manifest, onError, world, guard, previousJob, readonly, reading, onPosition, inspection, notice,
            position.copy(offset = offset(textState.value), updatedAt = System.currentTimeMillis())
        )
        // Earlier segment fragments are only opened for inspection and not saved; a null fragment
        // leaves everything unchanged.
        segment != null -> notebook.previousFragment(position)?.let { fragment ->
            val text = StoryEngine.segment(world!!, fragment).text.replace(
                Regex("(?m)^#{1,6}\\s+"),
                ""
            )
            inspection.value = position.copy(
                fragment = fragment,
                offset = previousOffset(position, anchors, paint, appearance, font, sizeState, text, text.length, fragment)
            )
            notice.value = "Ранее прочитанный фрагмент"
        }
        position.fragment.toInt() > 0 -> {
            // Fragments are numbered strings, so "3" steps back to "2"; a non-numeric fragment
            // makes toInt throw.
            val index = position.fragment.toInt() - 1
            // Only one previous-fragment load runs at a time; the older one is cancelled first.
            cancelPrevious(guard, previousJob)
            // Read-only sessions start the request with no stored latest position.
            val request = guard.begin(
                position,
                readonly,
                if (readonly) null else reading.latest(position.slug, position.mode)
            )
            previousJob.value = scope.launch {
                // The job slot is cleared only while this request is still the current one.
                try {
                    val text = withContext(Dispatchers.IO) {
                        loadPreviousText(repository, manifest, index)
                    }
                    // A job cancelled while its text was loading stops here and never moves the
                    // reader.
                    ensureActive()
                    // A stale result is dropped here, leaving the job slot to whichever request is
                    // now current.
                    if (!currentPrevious(guard, reading, inspection, latestPosition, request)) {
                        return@launch
                    }
                    // Cleared before rememberPosition, so the slot no longer holds this finishing
                    // job when it is passed along.
                    previousJob.value = null
                    rememberPosition(
                        manifest, onError, world, guard, previousJob, readonly, reading, onPosition, inspection, notice,
                        request.position.copy(
                            fragment = index.toString(),
                            offset = previousOffset(
                                position,
                                anchors,
                                paint,
                                appearance,
                                font,
                                sizeState,
                                text,
                                text.length,
                                index.toString()
                            ),
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                } catch (error: CancellationException) {
                    // Rethrown before the generic handler, so a cancelled load is never reported
                    // through onError.
                    throw error
                } catch (error: Exception) {
                    // A failure caused by cancellation rethrows here instead of being shown as an
                    // error.
                    ensureActive()
                    if (currentPrevious(guard, reading, inspection, latestPosition, request)) {
                        onError(error.message ?: "Не удалось вернуться")
                    }
                } finally {
                    // A superseded job must not clear the slot, because it may already hold the
                    // job of a newer request.
                    if (currentPrevious(guard, reading, inspection, latestPosition, request)) {
                        previousJob.value = null
                    }
                }
            }
        }
    }
}
private fun previousOffset(
    position: ReadingPosition,
    anchors: PageAnchors,
    paint: android.text.TextPaint,
    appearance: ReaderAppearance,
    font: Int,
    sizeState: MutableState<IntSize>,
    text: String,
    offset: Int,
    fragment: String = position.fragment
) =
    anchors.previous(pageKey(position, font, appearance, sizeState, fragment), text, offset, paint, sizeState.value.width, sizeState.value.height, appearance.spacing)
private fun cancelAndInvoke(
    guard: ReaderNavigationRequestGuard,
    previous: MutableState<Job?>,
    block: () -> Unit
) {
    cancelPrevious(guard, previous)
    block()
}
private fun bindView(
    view: PageTextView,
    book: Book,
    position: ReadingPosition,
    shownPosition: ReadingPosition,
    onFont: (Float) -> Unit,
    font: Int,
    textColor: Int,
    quoteState: MutableState<Pair<String, Int>?>,
    columnScope: ColumnScope,
    notebook: NotebookStore,
    textState: MutableState<String>,
    anchors: PageAnchors,
    appearance: ReaderAppearance,
    sizeState: MutableState<IntSize>,
    paged: Boolean,
    atEnd: Boolean,
    offsetState: MutableIntState,
    segment: StorySegment?,
    readonly: Boolean,
    manifest: OriginalManifest,
    onError: (String) -> Unit,
    world: StoryWorld?,
    guard: ReaderNavigationRequestGuard,
    previousJob: MutableState<Job?>,
    reading: ReadingStore,
    onPosition: (ReadingPosition) -> Unit,
    inspection: MutableState<ReadingPosition?>,
    notice: MutableState<String?>,
    nextState: MutableState<String?>,
    resources: Resources,
    scope: CoroutineScope,
    repository: BookRepository,
    latestPosition: State<ReadingPosition?>
) {
    // Records the current offset as a known page start for later backward steps.
    anchors.register(pageKey(position, font, appearance, sizeState), position.offset)
    view.onFont = onFont
    view.onNext = {
        if (paged && offsetState.intValue > position.offset && !atEnd) {
            next(position, segment, readonly, notebook, manifest, offsetState, textState, onError, world, guard, previousJob, reading, onPosition, inspection, notice, shownPosition, nextState)
        }
        Unit
    }
    view.onPrevious = { if (paged) previous(appearance, resources, font, position, segment, guard, readonly, reading, scope, notebook, textState, anchors, sizeState, manifest, onError, world, previousJob, onPosition, inspection, notice, repository, latestPosition) }
    view.onQuote = { start, end -> quote(position, columnScope, quoteState, notebook, book, notice, onError, start, end) }
    // The view reports its visible end offset here, which gates onNext.
    view.content(textState.value, position.offset, font, textColor, appearance) { offsetState.intValue = it }
}
