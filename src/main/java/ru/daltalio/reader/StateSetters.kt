package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Changes the visible state before saving, so if store.setting throws, the screen already shows
 * the new background.
 */
private fun sectionBackgroundChanged(store: ReadingStore, state: MutableState<String>, value: String) {
    updateTheme(state, value)
    store.setting("section-background", value, true)
}

private fun keepAwakeChanged(store: ReadingStore, state: MutableState<Boolean>, z: Boolean) {
    setKeepAwake(state, z)
    // The flag is saved as the string "on" or "off", so anything reading "keep-awake" must compare
    // against those two values.
    store.setting("keep-awake", if (z) "on" else "off", true)
}

private fun updateText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateSelectedText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updatePosition(state: MutableState<ReadingPosition?>, position: ReadingPosition?) {
    state.value = position
}

private fun updateName(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * intValue sets the Int state without boxing.
 */
private fun updateIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun updateTheme(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateSize(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun updateFont(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateLanguage(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun updateScrollOffset(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun updateMode(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateColumns(state: MutableIntState, i: Int) {
    state.intValue = i
}
