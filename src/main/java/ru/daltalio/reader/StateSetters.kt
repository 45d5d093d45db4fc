/*
 * Holds one small setter per reading value, each writing the new value into a Compose state holder
 * so that composables reading it recompose. Most are a single assignment, while the two change
 * handlers first update state and then pass the value to ReadingStore.setting under a fixed key.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The state is set through updateTheme before saving, so the screen reflects the new background
 * even if persisting is slow.
 */
private fun sectionBackgroundChanged(store: ReadingStore, state: MutableState<String>, value: String) {
    updateTheme(state, value)
    store.setting("section-background", value, true)
}

/**
 * Booleans are saved as strings, so true becomes "on" and false becomes "off".
 */
private fun keepAwakeChanged(store: ReadingStore, state: MutableState<Boolean>, value: Boolean) {
    setKeepAwake(state, value)
    store.setting("keep-awake", if (value) "on" else "off", true)
}

private fun updateText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateSelectedText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updatePosition(state: MutableState<ReadingPosition?>, position: ReadingPosition?) {
    state.value = position
}

private fun updateName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Int states go through intValue, which avoids boxing.
 */
private fun updateIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun updateTheme(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateSize(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun updateFont(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateLanguage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This setter alone is internal, so other files in the module can call it.
 */
internal fun updateScrollOffset(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun updateMode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateColumns(state: MutableIntState, value: Int) {
    state.intValue = value
}
