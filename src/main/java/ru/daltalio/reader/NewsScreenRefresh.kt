/*
 * Coroutine-scope lambda that refreshes news for the held session and ignores the scope argument.
 */
package ru.daltalio.reader

import kotlinx.coroutines.CoroutineScope

private class NewsScreenRefresh(
    private val news: NewsRepository,
    private val session: SiteSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        news.refresh(session)
    }
}
