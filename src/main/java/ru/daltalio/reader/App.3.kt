package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readScreen(screen: MutableState<String>) = screen.value

internal fun readSelected(selected: MutableState<String>) = selected.value

private fun readPosition(position: MutableState<ReadingPosition?>) = position.value

private fun readTheme(theme: MutableState<String>) = theme.value

private fun readFont(font: MutableIntState) = font.intValue

private fun readLoading(loading: MutableState<Boolean>) = loading.value

private fun assignLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readQuery(query: MutableState<String>) = query.value

private fun readRevision(revision: MutableIntState) = revision.intValue

private fun readNotice(notice: MutableState<String?>) = notice.value

private fun readBusy(busy: MutableState<Boolean>) = busy.value

private fun assignBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readRunLabel(label: MutableState<String?>) = label.value

private fun readCounter(counter: MutableIntState) = counter.intValue

private fun readPairValue(pair: MutableState<Pair<String, String>?>) = pair.value

private fun readCatalogStatus(status: MutableState<String>) = status.value

private fun readCheckedAt(checkedAt: MutableLongState) = checkedAt.longValue

private fun readUpdating(updating: MutableState<Boolean>) = updating.value

private fun assignUpdating(updating: MutableState<Boolean>, value: Boolean) {
    updating.value = value
}

private fun readLastCheck(lastCheck: MutableLongState) = lastCheck.longValue

private fun readPendingPosition(pendingPosition: MutableState<ReadingPosition?>) = pendingPosition.value

private fun readTick(tick: MutableIntState) = tick.intValue

private fun readAppearance(appearance: MutableState<ReaderAppearance>) = appearance.value

private fun readSaving(saving: MutableState<Boolean>) = saving.value

private fun assignSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readDirty(dirty: MutableState<Boolean>) = dirty.value

private fun assignDirty(dirty: MutableState<Boolean>, value: Boolean) {
    dirty.value = value
}

private fun setTheme(store: ReadingStore, themeState: MutableState<String>, theme: String) {
    assignTheme(themeState, theme)
    store.setting("theme", theme, true)
}

private fun setFont(store: ReadingStore, fontState: MutableIntState, size: Int) {
    // Out-of-range sizes are clamped before storing, so 40 is kept and saved as 30, and 8 as 12.
    assignFont(fontState, size.coerceIn(12, 30))
    store.setting("font", readFont(fontState).toString(), true)
}

private fun setAppearance(
    store: ReadingStore,
    appearanceState: MutableState<ReaderAppearance>,
    appearance: ReaderAppearance
) {
    // The normalized appearance, not the argument as given, is both held in state and saved.
    assignAppearance(appearanceState, appearance.normalized())
    readAppearance(appearanceState).save(store)
}

private fun refreshCatalog(
    scope: CoroutineScope,
    updating: MutableState<Boolean>,
    lastCheck: MutableLongState,
    repository: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    personal: PersonalLibraryStore,
    revision: MutableIntState,
    catalogStatus: MutableState<String>,
    catalogCheckedAt: MutableLongState,
    force: Boolean = false
) {
    val now = System.currentTimeMillis()
    // Runs at most once per five minutes unless forced, and never while an update is in progress.
    if (!readUpdating(updating) && (force || now - readLastCheck(lastCheck) >= 300_000)) {
        // The check time is stamped before the sync starts, so a failed sync still waits five
        // minutes before the next unforced attempt.
        assignLastCheck(lastCheck, now)
        assignUpdating(updating, true)
        scope.launch {
            try {
                try {
                    // Only the sync runs on the IO dispatcher; the state updates after it run back
                    // on the scope's dispatcher.
                    withContext(Dispatchers.IO) { syncCatalog(repository, session, personal) }
                    // The revision is bumped only after a successful sync; a failure leaves it
                    // unchanged.
                    assignRevision(revision, readRevision(revision) + 1)
                    assignCatalogStatus(catalogStatus, repository.catalogSyncStatus)
                } catch (e: Exception) {
                    assignCatalogStatus(
                        catalogStatus,
                        "Нет обновления · сохранённый каталог доступен"
                    )
                }
            } finally {
                // This runs on success, failure or cancellation, so the updating flag never stays
                // set, and the last-checked time is recorded either way.
                assignUpdating(updating, false)
                assignCheckedAt(catalogCheckedAt, System.currentTimeMillis())
                store.setting(
                    "catalog-last-checked",
                    readCheckedAt(catalogCheckedAt).toString(),
                    true,
                )
            }
        }
    }
}

private fun navigate(
    navigation: AppNavigation,
    store: ReadingStore,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
    target: String,
    slug: String = readSelected(selected),
    pushHistory: Boolean = true
) {
    // Navigation is ignored while busy, including the history push.
    if (readBusy(busy)) return
    // A history entry is added only when the screen or slug actually changes. Leaving the reader
    // also records its mode and run id, so going back can restore that exact position.
    if (pushHistory && (readScreen(screen) != target || readSelected(selected) != slug)) {
        val fromScreen = readScreen(screen)
        val fromSlug = readSelected(selected)
        val isReader = readScreen(screen) == "reader"
        val mode = if (isReader) readPosition(position)?.mode.orEmpty() else ""
        val runId = if (isReader) readPosition(position)?.run.orEmpty() else ""
        navigation.push(AppRoute(fromScreen, fromSlug, mode, runId))
    }
    // Without history, the target becomes the root and earlier entries are dropped.
    if (!pushHistory) navigation.clear()
    assignSelected(selected, slug)
    store.setting("selected", slug, true)
    store.setting("screen", target, true)
    assignScreen(screen, target)
    assignRevision(revision, readRevision(revision) + 1)
    // A pending position only survives navigation into the reader.
    if (target != "reader") assignPendingPosition(pendingPosition, null)
}

private fun back(
    navigation: AppNavigation,
    store: ReadingStore,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    selected: MutableState<String>,
    revision: MutableIntState,
    position: MutableState<ReadingPosition?>,
    pendingPosition: MutableState<ReadingPosition?>
) {
    if (readBusy(busy)) return
    val route = navigation.back(AppRoute(readScreen(screen), readSelected(selected)))
    assignSelected(selected, route.slug)
    store.setting("selected", readSelected(selected), true)
    store.setting("screen", route.screen, true)
    assignScreen(screen, route.screen)
    assignRevision(revision, readRevision(revision) + 1)
    if (route.screen == "reader") {
        // Online and interactive routes are looked up by run id. Other modes take the latest saved
        // position, with a blank mode read as "original". When nothing matches, the position
        // becomes null.
        val resolved = when (route.mode) {
            "online" -> store.onlineRuns(route.slug).firstOrNull { it.run == route.run }
            "interactive" -> store.runs(route.slug)
                .firstOrNull { it.position.run == route.run }?.position
            else -> store.latest(route.slug, route.mode.ifBlank { "original" })
        }
        assignPosition(position, resolved)
        // The mode setting is written only when a position was found.
        readPosition(position)?.let { store.setting("mode", it.mode, true) }
    }
    assignPendingPosition(pendingPosition, null)
}

private fun details(
    navigation: AppNavigation,
    store: ReadingStore,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
    slug: String
) {
    navigate(navigation, store, selected, busy, screen, position, revision, pendingPosition, "details", slug)
}

private fun open(
    repository: BookRepository,
    store: ReadingStore,
    selected: MutableState<String>,
    pendingPosition: MutableState<ReadingPosition?>,
    position: MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    revision: MutableIntState,
    notice: MutableState<String?>,
    mode: String,
    restart: Boolean = false
) {
    // Any error or failed check becomes the notice text. State is assigned only after the position
    // is resolved, so a failure leaves the current position untouched.
    runCatching {
        val resolved = if (mode == "interactive") {
            val world = repository.story(readSelected(selected))
            // Restart always starts a new run; otherwise the latest run is resumed, or a new one
            // is started if none exists.
            if (restart) store.newRun(readSelected(selected), world.version, world.start)
            else store.latest(readSelected(selected), mode) ?: store.newRun(readSelected(selected), world.version, world.start)
        } else {
            val latest = store.latest(readSelected(selected), mode)
            val manifest = repository.manifest(readSelected(selected), latest?.edition)
                ?: error("Сохранённая редакция пока недоступна. Место чтения сохранено.")
            check(manifest.fragments.isNotEmpty()) { "Текст пока не опубликован" }
            // A saved position is resumed only in the same edition it was saved against.
            check(latest == null || latest.edition == manifest.edition) {
                "Сохранение относится к другой редакции книги"
            }
            latest ?: ReadingPosition(readSelected(selected), mode, manifest.edition, "original", "0", 0)
        }.copy(updatedAt = System.currentTimeMillis())
        assignPendingPosition(pendingPosition, null)
        assignPosition(position, resolved)
        store.save(resolved)
        store.setting("mode", mode, true)
        navigate(navigation, store, selected, busy, screen, position, revision, pendingPosition, "reader")
    }.onFailure { assignNotice(notice, it.message ?: "Не удалось открыть книгу") }
}
