/*
 * Shows one online story run as pages of text and moves the reader through it: to the end of each
 * block, through blocks already received, or on to a new block from the site. When a run opens,
 * the copy kept on the phone is shown at once, and the site's place is then fetched and compared
 * with it. A difference is offered in a conflict dialog rather than applied. All per-run state
 * lives in remembered holders keyed on position.run. showBlock is the only path that moves the
 * saved place, while browse only changes what is displayed and marks it read-only. PageTextView
 * reports each page's end offset back into end, which drives next, atEnd and completion.
 */
package ru.daltalio.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.daltalio.reader.ComposableSingletonsOnlineReaderScreen as Labels
import ru.daltalio.reader.ComposableSingletonsOnlineReaderScreenKt as MoreLabels

/**
 * Used around each site call, so the progress bar shows from before the launch until the call has
 * succeeded or failed.
 */
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Shows a block of the site's current place at [offset] and saves that place as the reader's. */
internal fun showBlock(store: ReadingStore, onPosition: (ReadingPosition) -> Unit, blockState: MutableState<OnlineBlock?>, shownOffset: MutableIntState, end: MutableIntState, readonly: MutableState<Boolean>, loadFailed: MutableState<Boolean>, block: OnlineBlock, offset: Int) {
    // The position is computed once, so the saved place, the shown offset and end all start from
    // the same value. end then waits for the page view to report how far the page reached.
    val position = block.position(offset)
    // A recovered historical fragment is only read; it never becomes the saved place.
    if (!block.historical) store.save(position)
    // Display state changes only after store.save has returned. If save throws, which show
    // catches, the screen keeps the block it had before.
    blockState.value = block
    shownOffset.intValue = position.offset
    end.intValue = position.offset
    readonly.value = block.historical
    // Clearing the flag hides the retry prompt that load shows when no block arrived.
    loadFailed.value = false
    // onPosition is called last, after the screen already reflects the new place.
    if (!block.historical) onPosition(position)
}

/** [showBlock] that reports a failure through onError; true once the block is shown. */
internal fun show(onPosition: (ReadingPosition) -> Unit, store: ReadingStore, onError: (String) -> Unit, blockState: MutableState<OnlineBlock?>, shownOffset: MutableIntState, end: MutableIntState, readonly: MutableState<Boolean>, loadFailed: MutableState<Boolean>, block: OnlineBlock, offset: Int): Boolean =
    runCatching { showBlock(store, onPosition, blockState, shownOffset, end, readonly, loadFailed, block, offset) }
        .onFailure { onError("Место чтения не сохранено. ${it.message.orEmpty()}") }.isSuccess

/**
 * Keeps its state across recompositions and reads the newest position through activePosition, so
 * coroutines launched earlier never act on a stale run or fragment.
 */
@Composable
fun OnlineReaderScreen(
    book: Book,
    position: ReadingPosition,
    online: OnlineStoryRepository,
    store: ReadingStore,
    stats: ReadingStats,
    fontSize: Int,
    font: String,
    onPosition: (ReadingPosition) -> Unit,
    onBack: () -> Unit,
    onRetryStory: () -> Unit,
    onFontSize: (Int) -> Unit,
    onFont: (String) -> Unit,
    onError: (String) -> Unit,
    notebook: NotebookStore,
    onOpenNotebook: () -> Unit,
    appearance: ReaderAppearance,
    onAppearance: (ReaderAppearance) -> Unit,
    readerOption: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Every holder keyed on position.run is recreated when the run changes, so the block, offsets
    // and flags of another run are never shown. busy, accessMessage and notice are not keyed and
    // survive a run switch.
    val blockState = remember(position.run) { mutableStateOf<OnlineBlock?>(null) }
    val shownOffset = remember(position.run) { mutableIntStateOf(position.offset) }
    val end = remember(position.run) { mutableIntStateOf(position.offset) }
    val readonly = remember(position.run) { mutableStateOf(false) }
    val loadFailed = remember(position.run) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val conflictDialog = remember(position.run) { mutableStateOf(false) }
    val serverConflict = remember(position.run) { mutableStateOf<OnlineBlock?>(null) }
    val accessMessage = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // Callbacks and coroutines read activePosition.value instead of the captured parameter, so
    // they see the place most recently passed in.
    val activePosition = rememberUpdatedState(position)
    // Local copy of the appearance, reset whenever the parameter changes. The settings dialog
    // writes through it, so margins and spacing update before the caller passes a new value.
    val local = remember(appearance) { mutableStateOf(appearance) }
    // Filled by the AndroidView update block. Until the first layout it is null, and pageBefore
    // then falls back to offset 0.
    val pageView = remember { mutableStateOf<PageTextView?>(null) }
    // The open dialog: menu, settings, choice, bookmarks, history or runs.
    var dialog by remember { mutableStateOf("") }
    val block = blockState.value

    // Access statuses 401, 403 and 451 go to a lasting banner above the text instead of the
    // one-shot onError.
    fun report(error: Throwable) {
        when {
            // The site has moved on from the block this device shows: offer its place.
            error is OnlinePositionConflict -> { serverConflict.value = error.remote; conflictDialog.value = true }
            error is OnlineReaderException && error.status in listOf(401, 403, 451) -> accessMessage.value = error.message.orEmpty()
            else -> onError(error.message ?: "Не удалось получить историю")
        }
    }
    // When loadOnlineBlock returns without leaving a block, loadFailed is set so the retry button
    // appears.
    fun load() = scope.launch {
        loadOnlineBlock(busy, online, activePosition.value, store, onPosition, blockState, shownOffset, end, readonly, loadFailed, onError)
        loadFailed.value = blockState.value == null
    }
    // A received block other than the current place is read without moving the saved place.
    fun browse(next: OnlineBlock, offset: Int) {
        blockState.value = next
        // The offset is clamped to the text, so 500 on a 300-character block opens at 300.
        shownOffset.intValue = offset.coerceIn(0, next.text.length)
        end.intValue = shownOffset.intValue
        // A received block counts as the current place only if it is not historical and its key
        // equals the saved fragment.
        readonly.value = next.historical || next.key != activePosition.value.fragment
    }
    fun turn(current: OnlineBlock, offset: Int) {
        // Read-only pages are turned with browse, so paging through them never saves a place.
        if (readonly.value) { browse(current, offset); return }
        show(onPosition, store, onError, blockState, shownOffset, end, readonly, loadFailed, current, offset)
    }
    // The start of the page that ends at target, measured with the page view's own paint and size.
    fun pageBefore(text: String, target: Int): Int = pageView.value?.let { view ->
        ReaderAppearance.previousOffset(text, target, view.paint, view.width, view.height, local.value.spacing)
    } ?: 0
    // The busy guard drops repeated taps while a request runs. On success the new block is shown
    // from offset 0 and becomes the saved place. On failure the error goes to report.
    fun advance(current: OnlineBlock, optionKey: String?) {
        if (busy.value) return
        setBusy(busy, true)
        dialog = ""
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // With no option key a plain continue is requested. Otherwise the chosen
                    // option's action runs within this IO context.
                    if (optionKey == null) online.advance(current, null, true) else OnlineAdvanceAction(online, current, optionKey)(this)
                }
            }.onSuccess { show(onPosition, store, onError, blockState, shownOffset, end, readonly, loadFailed, it, 0) }.onFailure(::report)
            setBusy(busy, false)
        }
    }
    // Checked in order: first the rest of this block, then, when read-only, the next received
    // block, then the block's action. For a 1000-character text whose page ended at 640, the next
    // page starts at 640. An action other than "choice" or "continue" at the end does nothing.
    fun next() {
        val current = blockState.value ?: return
        when {
            end.intValue < current.text.length -> turn(current, end.intValue)
            readonly.value -> online.nextReceived(current.position())?.let { browse(it, 0) }
            current.action == "choice" -> dialog = "choice"
            current.action == "continue" -> advance(current, null)
        }
    }
    // Inside a block it steps back one measured page. At offset 0 it opens the previous received
    // block at its last page.
    fun previous() {
        val current = blockState.value ?: return
        if (shownOffset.intValue > 0) turn(current, pageBefore(current.text, shownOffset.intValue))
        else online.previous(current.position())?.let { browse(it, pageBefore(it.text, it.text.length)) }
    }
    // browse recomputes readonly, so landing on the saved fragment makes the screen editable
    // again. Nothing happens if that fragment is not cached.
    fun toCurrentPlace() {
        val saved = activePosition.value
        online.cached(saved)?.let { browse(it, saved.offset) }
    }

    // Runs again for each new run, because the effect is keyed on position.run.
    LaunchedEffect(position.run) {
        val saved = activePosition.value
        // The copy kept on the phone opens at once; the site's place is only compared with it.
        val cached = withContext(Dispatchers.IO) { cachedOnline(online, saved) } ?: return@LaunchedEffect load().join()
        showBlock(store, onPosition, blockState, shownOffset, end, readonly, loadFailed, cached, saved.offset)
        // Only the conflict part of resolveOnlineResume is used, and the cached block stays on
        // screen. Setting serverConflict shows the banner button, but the dialog opens only when
        // that button is tapped.
        runCatching { withContext(Dispatchers.IO) { OnlineRefreshAction(online, saved)(this) } }
            .onSuccess { remote ->
                resolveOnlineResume(saved, cached, remote, store.setting("online-hash:${saved.run}:${saved.fragment}", "")).conflict
                    ?.let { serverConflict.value = it }
            }
            .onFailure { if (it is OnlineReaderException && it.status in listOf(401, 403, 451)) report(it) else notice.value = "Открыта копия на телефоне" }
    }
    // True once the page view has reported an end at or past the last character of the block.
    val atEnd = block != null && end.intValue >= block.text.length
    // Keyed on the block key and atEnd, so completion is recorded when a complete, editable block
    // reaches its end. Failures from stats are swallowed.
    LaunchedEffect(block?.key, atEnd) {
        if (block != null && atEnd && block.complete && !readonly.value) runCatching { stats.complete(block.position(block.text.length), block.scene) }
    }
    ReadingTimer(position, block != null, stats)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            IconButton(onBack, content = Labels.backIcon)
            Text(book.title, Modifier.weight(1f).padding(top = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The block's own readingProgress is preferred, with its plain percent as the
            // fallback. No label is shown when both are null.
            block?.let { shown -> (shown.readingProgress?.percent(shownOffset.intValue, shown.text.length, shown.complete, atEnd) ?: shown.percent)?.let { Text("$it%", Modifier.padding(12.dp)) } }
            TextButton({ dialog = "settings" }, content = Labels.aaLabel)
            TextButton({ dialog = "menu" }, content = Labels.menuLabel)
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // An empty string means no banner; the same rule holds for notice below.
        accessMessage.value.takeIf { it.isNotEmpty() }?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        notice.value.takeIf { it.isNotEmpty() }?.let { Text(it, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall) }
        // Lets the reader reopen a conflict dialog after dismissing it, since dismissing keeps
        // serverConflict.
        if (serverConflict.value != null) TextButton({ conflictDialog.value = true }, content = Labels.siteConflictLabel)
        // The area stays blank while loading and offers a retry only once loadFailed is set.
        if (block == null) {
            Column(Modifier.weight(1f).padding(16.dp)) {
                if (loadFailed.value) {
                    Text("Прохождение не загрузилось.")
                    TextButton({ load() }, content = MoreLabels.retryText)
                }
            }
        } else {
            val color = MaterialTheme.colorScheme.onSurface.toArgb()
            // update runs on each recomposition and rebinds the callbacks, so they always call the
            // current next and previous. The last argument to content writes the page end into
            // end.
            AndroidView(
                factory = { PageTextView(it) },
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = local.value.margin.dp, vertical = 8.dp),
                update = { view ->
                    pageView.value = view
                    view.onNext = { next() }
                    view.onPrevious = { previous() }
                    view.onFont = onFontSize
                    view.content(block.text, shownOffset.intValue, fontSize, color, local.value) { end.intValue = it }
                },
            )
        }
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            TextButton({ previous() }, content = Labels.backLabel)
            // While reading a block other than the saved place, the bookmark button is replaced by
            // a return to that place.
            if (readonly.value) TextButton({ toCurrentPlace() }, content = Labels.toReadingPlaceLabel)
            else if (block != null) TextButton({
                // The bookmark uses the start of the shown page. The local save and the site save
                // in the launch below run independently, so one can succeed while the other fails.
                val place = block.position(shownOffset.intValue)
                runCatching { store.addBookmark(place); notebook.nameBookmark(place, block.text) }
                    .onSuccess { notice.value = "Закладка добавлена" }.onFailure { onError("Не удалось добавить закладку") }
                scope.launch { saveBookmark(online, block, shownOffset, notice) }
            }, content = Labels.bookmarkLabel)
            // At the end of a complete block the forward button becomes a new-run button.
            if (block?.complete == true && atEnd && !readonly.value) TextButton(onRetryStory, content = Labels.newRunLabel)
            else TextButton({ next() }, content = Labels.nextLabel)
        }
    }

    val close = { dialog = "" }
    when (dialog) {
        "menu" -> AlertDialog(close, confirmButton = { TextButton(close, content = Labels.menuCloseLabel) }, title = Labels.readingTitle, text = {
            Column {
                TextButton({ dialog = ""; onRetryStory() }, content = Labels.startNewRunLabel)
                TextButton({ dialog = "runs" }, content = Labels.myRunsLabel)
                TextButton({ dialog = "bookmarks" }, content = Labels.myBookmarksLabel)
                TextButton({ dialog = "history" }, content = Labels.readFragmentsAndChoicesLabel)
                TextButton({ dialog = ""; onOpenNotebook() }, content = Labels.quotesAndNotesLabel)
                // The site's place is looked at first; it replaces the phone's only when chosen.
                TextButton({
                    dialog = ""
                    setBusy(busy, true)
                    scope.launch {
                        // The site's block is compared with whatever block is shown. If a browsed
                        // block is on screen, the text differs and the conflict dialog opens.
                        runCatching { withContext(Dispatchers.IO) { OnlineRefreshAction(online, activePosition.value)(this) } }.onSuccess { remote ->
                            if (remote.key == activePosition.value.fragment && remote.text == blockState.value?.text) notice.value = "Место на сайте совпадает с местом на телефоне"
                            else { serverConflict.value = remote; conflictDialog.value = true }
                        }.onFailure(::report)
                        setBusy(busy, false)
                    }
                }, content = MoreLabels.updateCurrentPlaceText)
            }
        })
        "settings" -> AlertDialog(close, confirmButton = { TextButton(close, content = Labels.doneLabel) }, title = Labels.readingSettingsTitle, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Размер текста: $fontSize")
                // 17 steps inside 12..30 give 19 positions, one for each whole size from 12 to 30.
                Slider(fontSize.toFloat(), { onFontSize(it.toInt()) }, valueRange = 12f..30f, steps = 17)
                ReaderAppearanceControls(local.value, OnlineAppearanceChange(store, onAppearance, local))
                // The first value of each pair is passed to onFont. The label whose value equals
                // font gets a check mark.
                listOf("paper" to "Бумага", "white" to "Белый фон", "night" to "Ночная тема").forEach { (value, label) ->
                    TextButton({ onFont(value) }) { Text(if (font == value) "✓ $label" else label) }
                }
            }
        })
        "choice" -> if (block != null) AlertDialog(close, confirmButton = { TextButton(close, content = Labels.returnToTextLabel) }, title = Labels.yourChoiceTitle, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each option advances the run with its own id. advance closes this dialog.
                block.choices.forEach { choice ->
                    TextButton({ advance(block, choice.id) }, Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth()) {
                            Text(choice.label)
                            if (choice.hint.isNotBlank()) Text(choice.hint, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        })
        "bookmarks" -> AlertDialog(close, confirmButton = { TextButton(close, content = Labels.bookmarksCloseLabel) }, title = Labels.myBookmarksTitle, text = {
            val marks = store.bookmarks(book.slug, "online").filter { it.run == position.run }
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (marks.isEmpty()) Text("Вы ещё не добавляли закладки.")
                // Marks without a notebook label are numbered from 1 in list order.
                marks.forEachIndexed { index, mark ->
                    TextButton({ dialog = ""; online.cached(mark)?.let { browse(it, mark.offset) } }) { Text(notebook.bookmarkLabel(mark) ?: "Закладка ${index + 1}") }
                }
            }
        })
        "history" -> AlertDialog(close, confirmButton = { TextButton(close, content = Labels.historyCloseLabel) }, title = Labels.readFragmentsTitle, text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Entries whose block is not stored on the phone are listed but disabled.
                online.history(position.run).forEach { entry ->
                    val received = online.historyBlock(position, entry.key)
                    TextButton({ dialog = ""; received?.let { browse(it, 0) } }, Modifier.fillMaxWidth(), enabled = received != null) {
                        Column(Modifier.fillMaxWidth()) {
                            // Whitespace runs are collapsed to single spaces, and the preview
                            // keeps the first 80 characters.
                            Text(received?.text?.replace(Regex("\\s+"), " ")?.take(80) ?: "Фрагмент не сохранён на телефоне", maxLines = 2, overflow = TextOverflow.Ellipsis)
                            entry.choice?.let { Text("Ваш выбор: $it", style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        })
        "runs" -> AlertDialog(close, confirmButton = { TextButton(close, content = Labels.runsCloseLabel) }, title = Labels.myRunsTitle, text = {
            val format = SimpleDateFormat("d MMMM yyyy, HH:mm", Locale("ru"))
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Picking another run hands its position to onPosition. Picking the current run
                // does nothing.
                store.onlineRuns(book.slug).forEach { run ->
                    TextButton({ dialog = ""; if (run.run != position.run) onPosition(run) }) {
                        Text((if (run.run == position.run) "✓ " else "") + "Прохождение от " + format.format(Date(run.updated)))
                    }
                }
            }
        })
    }
    // The dialog needs both a remote block and the open flag. Dismissing clears only the flag, so
    // the banner button stays.
    serverConflict.value?.let { remote ->
        if (conflictDialog.value) AlertDialog({ conflictDialog.value = false }, confirmButton = {
            TextButton({
                setBusy(busy, true)
                scope.launch {
                    // The saved offset is kept when the site holds the same fragment. Otherwise
                    // reading starts from 0 on the site's block.
                    OnlineSaveAndApply(online, remote, if (remote.key == activePosition.value.fragment) activePosition.value.offset else 0, activePosition, onPosition, store, onError,
                        blockState, shownOffset, end, readonly, loadFailed, serverConflict, accessMessage, notice, conflictDialog, busy)(this)
                }
            }, content = Labels.toSitePlaceLabel)
        }, dismissButton = { TextButton({ conflictDialog.value = false }, content = Labels.conflictToReadingPlaceLabel) }, title = Labels.whereToContinueTitle, text = {
            Text("На сайте это прохождение продолжено с другого места: «${remote.text.replace(Regex("\\s+"), " ").take(120)}…». Продолжить оттуда или остаться на месте, открытом на телефоне?")
        })
    }
}
