/*
 * Writes values into Compose MutableState holders through one-line setters, so composables reading
 * that state recompose when it changes. onDetailsLoaded sets the busy flag and clears the details
 * error, then hands the entered details and the related states to AccountSaveAction inside the
 * given coroutine scope. rethrow throws a caught throwable from expression position.
 */
package ru.daltalio.reader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onDetailsLoaded(
    scope: CoroutineScope,
    session: SiteSession,
    value: ReaderDetails,
    busy: MutableState<Boolean>,
    readerDetails: MutableState<ReaderDetails>,
    detailsDialog: MutableState<Boolean>,
    message: MutableState<String>,
    detailsMessage: MutableState<String>
) {
    // Both run synchronously, before the coroutine starts, so the busy state and the cleared error
    // are in place even if the save suspends.
    setLoading(busy, true)
    setErrorText(detailsMessage, "")
    scope.launch {
        // The action is built and invoked at once and receives the same state holders the caller
        // passed in.
        AccountSaveAction(session, value, readerDetails, detailsDialog, message, detailsMessage, busy)()
    }
}

fun setProfile(state: MutableState<SiteProfile?>, profile: SiteProfile?) {
    state.value = profile
}

private fun setLoginText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEmailText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setNewPasswordText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRepeatPassword(state: MutableState<String>, value: String) {
    state.value = value
}

fun setCodeText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setDetails(state: MutableState<ReaderDetails>, details: ReaderDetails) {
    state.value = details
}

fun setErrorText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Because the return type is Nothing, callers can use this in elvis or when branches where a value
 * is expected.
 */
private fun rethrow(throwable: Throwable): Nothing {
    throw throwable
}
