/*
 * Wraps back() as a no-argument callback that, on each call, passes along the navigation, the
 * reading store and seven Compose state holders captured at construction.
 */
package ru.daltalio.reader

internal class DaltalioBackAction(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        // Order differs from details(): backupBusy precedes screen and selected here, and
        // same-typed holders such as position and previewPosition still compile if swapped.
        back(
            navigation,
            store,
            backupBusy,
            screen,
            selected,
            revision,
            position,
            previewPosition,
        )
    }
}
