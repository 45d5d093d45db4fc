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

/**
 * Requires the profile state to be non-null. Both readProfile(state)!! calls throw if the panel is
 * composed before a profile is set. Password accounts get a password field, and the rest
 * re-confirm through a social provider.
 */
@Composable
private fun accountPanelContent(
    state: MutableState<SiteProfile?>,
    state1: MutableState<String>,
    state2: MutableState<Boolean>,
    scope: CoroutineScope,
    session: SiteSession,
    context: Context,
    state3: MutableState<Boolean>,
    state4: MutableState<String>,
    state5: MutableState<String>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Text(
                text = "Аккаунт будет удалён и на сайте, и в приложении. Вход и связанные способы авторизации будут отключены. " +
                    "Загруженные книги и локальные места чтения останутся на телефоне.",
                modifier = Modifier
            )
            if (readProfile(state)!!.passwordAvailable) {
                // Disabled while loading, so the password can't change under a delete request that
                // is already running.
                OutlinedTextField(
                    value = passwordText(state1),
                    onValueChange = { setPasswordText(state1, it) },
                    modifier = Modifier,
                    enabled = !isLoading(state2),
                    label = { Text(text = "Пароль") },
                    isError = false,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    maxLines = 1
                )
            } else {
                Text(
                    text = "Перед удалением подтвердите вход ещё раз.",
                    modifier = Modifier.padding(
                        start = 0.dp,
                        top = 10.dp,
                        end = 0.dp,
                        bottom = 0.dp
                    )
                )
                // Without a password the login is re-confirmed through one of these providers.
                readProfile(state)!!.providers.filter { it in listOf("vk", "yandex") }
                    .forEach { provider ->
                        TextButton(
                            onClick = {
                                social(
                                    scope,
                                    state2,
                                    state4,
                                    context,
                                    session,
                                    state3,
                                    provider,
                                    true
                                )
                            },
                            modifier = Modifier,
                            enabled = !isLoading(state2) && !isSocialBusy(state3),
                            border = null,
                            content = {
                                Text(
                                    text = "Подтвердить через " +
                                        if (provider == "vk") "VK ID" else "Яндекс"
                                )
                            }
                        )
                    }
            }
            OutlinedTextField(
                value = deleteConfirmText(state5),
                onValueChange = { setDeleteConfirm(state5, it) },
                modifier = Modifier,
                enabled = !isLoading(state2),
                label = { Text(text = "Напишите УДАЛИТЬ") },
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                singleLine = true,
                maxLines = 1
            )
            if (errorText(state4).isNotBlank()) {
                // Whitespace-only error text counts as blank and shows nothing, so clearing the
                // state to "" hides the message.
                Text(
                    text = errorText(state4),
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    )
}

/**
 * Also reads the profile with !!, so it has the same non-null precondition as the panel content.
 */
@Composable
private fun deleteSection(
    scope: CoroutineScope,
    session: SiteSession,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<SiteProfile?>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<String>,
    state7: MutableState<String>
) {
    // Arguments are regrouped by position, not name. Here onDeleteClick's state1 gets this
    // section's state4, the password field, and its state2 gets the profile. state1, the
    // social-busy flag, is only used in the enabled check.
    TextButton(
        onClick = {
            onDeleteClick(
                scope = scope,
                session = session,
                state = state,
                state1 = state4,
                state2 = state3,
                state3 = state5,
                state4 = state6,
                state5 = state7
            )
        },
        modifier = Modifier,
        // Deletion needs the typed confirmation word and, for password accounts, the password.
        enabled = !isLoading(state) && !isSocialBusy(state1) &&
            deleteConfirmText(state2) == "УДАЛИТЬ" &&
            (!readProfile(state3)!!.passwordAvailable || passwordText(state4).length > 0),
        border = null,
        content = { Text(text = "Удалить аккаунт") }
    )
}

private fun onDeleteClick(
    scope: CoroutineScope,
    session: SiteSession,
    state: MutableState<Boolean>,
    state1: MutableState<String>,
    state2: MutableState<SiteProfile?>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>
) {
    // Loading is set synchronously before the coroutine starts. The button's enabled check then
    // turns false on the next recomposition, and a quick second tap can't launch another
    // deleteAccount.
    setLoading(state, true)
    scope.launch {
        deleteAccount(session, state1, state2, state3, state4, state5, state)
    }
}

private fun onDetailsLoaded(
    scope: CoroutineScope,
    session: SiteSession,
    value: ReaderDetails,
    state: MutableState<Boolean>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>
) {
    // Loading is set and the old error cleared before launching. A message from an earlier attempt
    // is hidden while the save runs, and the form is disabled right away.
    setLoading(state, true)
    setErrorText(state4, "")
    scope.launch {
        saveDetails(session, value, state, state1, state2, state3, state4)
    }
}

fun setProfile(state: MutableState<SiteProfile?>, profile: SiteProfile?) {
    state.value = profile
}

fun setPasswordText(state: MutableState<String>, value: String) {
    state.value = value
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

private fun setDeleteConfirm(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Declared as Nothing, so a call can stand where any type is expected, for example on the right
 * side of an elvis or in a when branch.
 */
private fun rethrow(throwable: Throwable): Nothing {
    throw throwable
}
