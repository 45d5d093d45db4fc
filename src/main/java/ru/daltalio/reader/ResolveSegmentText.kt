/*
 * Resolves the displayed text for a saved position: the world's segment when a world exists,
 * otherwise a repository chunk chosen by fragment.
 */
package ru.daltalio.reader

internal suspend fun resolveSegmentText(world: StoryWorld?, shownPosition: ReadingPosition, segment: StorySegment?, manifest: OriginalManifest?, repo: BookRepository): String = when {
    world != null -> { check(world.version == shownPosition.edition) { "Сохранение относится к другой версии истории" }
        // Markdown heading markers are stripped from the segment text
        checkNotNull(segment) { "Сохранённый фрагмент отсутствует в этой версии истории" }.text.replace(Regex("(?m)^#{1,6}\\s+"), "")
    }
    // Without a world, a null manifest or an edition mismatch throws IllegalStateException instead
    // of loading.
    manifest == null || manifest.edition != shownPosition.edition -> error("Редакция сохранённого текста пока недоступна. Место чтения сохранено.")
    else -> repo.loadChunk(manifest, shownPosition.fragment.toInt())
}
