/*
 * Chooses where to resume an online block. The remote block wins, with a clamped offset, when it
 * matches the fragment, any cached copy and the expected hash. Otherwise the usable cached copy,
 * or null, is returned and the remote block is reported as a conflict.
 */
package ru.daltalio.reader

fun resolveOnlineResume(position: ReadingPosition, local: OnlineBlock?, remote: OnlineBlock, expectedHash: String? = null): OnlineResumeResult {
    require(remote.sessionId == position.run && remote.slug == position.slug)
    // The hash must be null, empty or exactly 64 lowercase hex characters.
    require(expectedHash == null || expectedHash.isEmpty() || Regex("[a-f0-9]{64}").matches(expectedHash))
    val cached = local?.takeIf {
        it.sessionId == position.run && it.slug == position.slug && it.key == position.fragment &&
            (expectedHash.isNullOrEmpty() || ContentParser.sha256(it.text.toByteArray()) == expectedHash)
    }
    val remoteChanged = !expectedHash.isNullOrEmpty() && ContentParser.sha256(remote.text.toByteArray()) != expectedHash
    return if (remote.key == position.fragment && (cached == null || cached.text == remote.text) && !remoteChanged) {
        // The offset is clamped to the text, so offset 500 in a 120-character block becomes 120
        // and -3 becomes 0.
        OnlineResumeResult(remote, position.offset.coerceIn(0, remote.text.length))
    } else OnlineResumeResult(cached, cached?.let { position.offset.coerceIn(0, it.text.length) } ?: position.offset, remote)
}
