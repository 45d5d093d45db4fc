package ru.daltalio.reader

/** Returns the text for the reading position: the world segment without Markdown headings, or the original chunk named by the fragment. */
internal suspend fun loadReaderText(segment: StorySegment?, world: StoryWorld?, position: ReadingPosition, repository: BookRepository, manifest: OriginalManifest?): String =
    if (segment != null) check(world!!.version == position.edition) { "Сохранение относится к другой версии истории" }.let {
        // Drops one to six leading #s and the following whitespace but keeps the heading text: "##
        // Глава" becomes "Глава".
        segment.text.replace(Regex("(?m)^#{1,6}\\s+"), "")
    } else repository.loadChunk(manifest!!, position.fragment.toInt())
