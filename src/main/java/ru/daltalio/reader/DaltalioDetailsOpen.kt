/*
 * Turns a given book slug into a details() call, adding the navigation, the reading store and
 * seven Compose state holders captured when the callback was built.
 */
package ru.daltalio.reader

internal class DaltalioDetailsOpen(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
) : Function1<String, kotlin.Unit> {
    override fun invoke(slug: String) {
        // The slug goes last; selected precedes screen here, unlike in back(), and both hold
        // Strings, so swapping them still compiles.
        details(
            navigation,
            store,
            selected,
            backupBusy,
            screen,
            position,
            revision,
            previewPosition,
            slug,
        )
    }
}
