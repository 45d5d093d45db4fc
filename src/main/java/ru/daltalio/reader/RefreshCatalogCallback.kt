/*
 * Lets a caller hand refreshCatalog to code that takes a () -> Unit, with the scope, stores,
 * session and Compose state holders fixed when the object is built.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class RefreshCatalogCallback(
    private val scope: CoroutineScope,
    private val updating: MutableState<Boolean>,
    private val lastCheck: MutableLongState,
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val session: SiteSession,
    private val personal: PersonalLibraryStore,
    private val revision: MutableIntState,
    private val catalogStatus: MutableState<String>,
    private val catalogCheckedAt: MutableLongState,
) : () -> Unit {
    /**
     * Arguments follow refreshCatalog's parameter order, and lastCheck and catalogCheckedAt share
     * one type, so swapping them would still compile.
     */
    override fun invoke() = refreshCatalog(scope, updating, lastCheck, repo, store, session, personal, revision, catalogStatus, catalogCheckedAt)
}
