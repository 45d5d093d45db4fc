package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With a session, a new story is started using the name and gender. Without one, only the slug is
 * used to resume.
 */
internal suspend fun loadOnlineBlock(
    online: OnlineStoryRepository,
    slug: String,
    name: String,
    gender: String
): OnlineBlock = if (online.hasSession()) {
    online.startStory(slug, name, gender)
} else {
    online.resume(slug)
}

internal suspend fun loadStoryWorld(
    repository: BookRepository,
    session: SiteSession,
    slugState: MutableState<String>
): StoryWorld = if (session.isReady) {
    repository.story(selectedSlug(slugState))
} else {
    // The story is loaded before ensureStarted runs, so if loading throws, the session is not
    // started.
    repository.story(selectedSlug(slugState))
        .also { session.ensureStarted() }
}

internal fun restartOriginal(repository: BookRepository, store: ReadingStore, slugState: MutableState<String>, online: OnlineStoryRepository, positionState: MutableState<ReadingPosition>, screenState: MutableState<String>, revisionState: MutableIntState, errorState: MutableState<String>) {
    // A missing manifest or any other failure ends up in errorState rather than propagating.
    runCatching {
        val book = repository.manifest(selectedSlug(slugState)) ?: error("Текст недоступен")
        val existing = store.latest(selectedSlug(slugState), "original")
        // Used when nothing is saved. It points at node "0", sequence 0, in the current edition.
        val fallback = ReadingPosition(slug = selectedSlug(slugState), mode = "original", revision = book.edition, path = "original", nodeId = "0", sequence = 0)
        resume(repository, online, store, slugState, positionState, screenState, revisionState, errorState, store.restartOriginal(existing ?: fallback, book.edition))
    }.onFailure { error -> setError(errorState, error.message ?: "Не удалось начать сначала") }
}

internal fun startOnline(scope: CoroutineScope, opening: MutableState<Boolean>, pending: MutableState<Boolean>, slugState: MutableState<String>, online: OnlineStoryRepository, repository: BookRepository, store: ReadingStore, positionState: MutableState<ReadingPosition>, screenState: MutableState<String>, revisionState: MutableIntState, errorState: MutableState<String>, name: String, gender: String) {
    // Stops a second start while one is still loading.
    if (isOpening(opening)) return
    setPending(pending, false)
    setOpening(opening, true)
    // The slug is read before launch, so a later selection change does not redirect this load.
    val slug = selectedSlug(slugState)
    // Opening is cleared after either outcome, so a failure does not block later starts.
    scope.launch { runCatching { withContext(Dispatchers.IO) { loadOnlineBlock(online, slug, name, gender) } }.onSuccess { resume(repository, online, store, slugState, positionState, screenState, revisionState, errorState, it.position()) }.onFailure { setError(errorState, it.message ?: "Не удалось начать историю") }; setOpening(opening, false) }
}

private fun story(repository: BookRepository, scope: CoroutineScope, store: ReadingStore, slugState: MutableState<String>, opening: MutableState<Boolean>, session: SiteSession, positionState: MutableState<ReadingPosition>, screenState: MutableState<String>, revisionState: MutableIntState, errorState: MutableState<String>, online: OnlineStoryRepository, pending: MutableState<Boolean>, newRun: Boolean = false) {
    repository.allBooks.firstOrNull { it.slug == selectedSlug(slugState) }?.let { book ->
        if (book.readingMode == "graph") {
            if (isOpening(opening).not()) {
                setOpening(opening, true)
                // If loading the story world fails, fall back to the story the repository already has.
                scope.launch { runCatching { withContext(Dispatchers.IO) { loadStoryWorld(repository, session, slugState) } }.onSuccess { open(repository, store, slugState, positionState, screenState, revisionState, errorState, "interactive", newRun) }.onFailure { error -> runCatching { repository.story(selectedSlug(slugState)) }.onSuccess { open(repository, store, slugState, positionState, screenState, revisionState, errorState, "interactive", newRun) }.onFailure { setError(errorState, error.message) } }; setOpening(opening, false) }
            }
        } else {
            // A new run, or having no saved online position, sets pending instead of resuming.
            store.latest(selectedSlug(slugState), "online").takeIf { !newRun && it != null }?.let { resume(repository, online, store, slugState, positionState, screenState, revisionState, errorState, it) }
                ?: setPending(pending, true)
        }
    }
}
