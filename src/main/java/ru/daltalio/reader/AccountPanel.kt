/*
 * Renders the account screen for a site account that the app shares with the website, covering
 * sign-in, registration, provider linking, consent, reader details and account deletion.
 * AccountPanel remembers every piece of screen state as a MutableState and passes the holders
 * themselves, not their values, to helper composables and suspend routines, so any of them can
 * update the screen. Browser sign-in follows a fixed order: social obtains an address, raises
 * socialPending and opens the browser. Then a polling effect, active only while the activity is
 * resumed, calls signedInProfile until the site stops answering 409. Each action raises busy
 * before it launches its coroutine, which disables the controls on the next frame.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Account panel: sign-in, registration, linked providers, consent and account closing.
@Composable
fun AccountPanel(session: SiteSession, onAccountChanged: () -> Unit = {}) {
    val context = LocalContext.current

    // The state is read from the session once, when the panel first enters composition, and is not
    // re-read on recomposition. Later changes arrive only through the polling effect, the
    // revalidation effect and the launched routines that receive profileState.
    val profileState = remember { mutableStateOf(session.profile()) }
    val profile = profileState.value

    // The effect runs on first composition and again whenever the account id or email changes. For
    // example, null to a signed-in profile triggers onAccountChanged, and so does a refresh that
    // returns a different email. A recomposition with the same pair does not trigger it.
    LaunchedEffect(profile?.accountId, profile?.email) { onAccountChanged() }
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val repeatPasswordState = remember { mutableStateOf("") }
    var repeatPassword by repeatPasswordState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val termsAcceptedState = remember { mutableStateOf(false) }
    var termsAccepted by termsAcceptedState
    val personalDataState = remember { mutableStateOf(false) }
    var personalData by personalDataState
    val ageConfirmedState = remember { mutableStateOf(false) }
    var ageConfirmed by ageConfirmedState
    // Consent and social-pending flags are seeded from the session so a panel reopened mid-flow
    // shows the right block at once.
    val consentPendingState = remember { mutableStateOf(session.consentPending()) }
    var consentPending by consentPendingState
    val readerDetailsState = remember { mutableStateOf(session.readerDetails()) }
    var readerDetails by readerDetailsState
    val readerDetailsTextState = remember { mutableStateOf("") }
    var readerDetailsText by readerDetailsTextState
    val showDeleteState = remember { mutableStateOf(false) }
    var showDelete by showDeleteState
    val confirmDeleteState = remember { mutableStateOf("") }
    var confirmDelete by confirmDeleteState
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // True when the session already holds an unfinished browser sign-in. Together with appResumed,
    // this flag keys the polling effect below.
    val socialPendingState = remember { mutableStateOf(session.pendingSocial() != null) }
    var socialPending by socialPendingState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val registerState = remember { mutableStateOf(false) }
    var register by registerState
    val showReaderDetailsState = remember { mutableStateOf(false) }
    var showReaderDetails by showReaderDetailsState
    // legal.json is read and parsed once per panel lifetime, on the calling thread. A missing
    // asset or malformed JSON throws during composition, and a missing "version" key throws where
    // getString is called.
    val legal = remember {
        JSONObject(context.assets.open("legal.json").bufferedReader().use { it.readText() })
    }
    val scope = rememberCoroutineScope()
    // The cast requires the composition to be hosted directly by a ComponentActivity; any other
    // Context type throws ClassCastException here.
    val lifecycle = (context as ComponentActivity).lifecycle
    // Tracks whether the activity is at least RESUMED. The observer recomputes the flag on every
    // lifecycle event rather than inspecting the event itself, and onDispose detaches it when the
    // panel leaves composition.
    var appResumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            appResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Changing either key cancels the running poll and starts a new one. Opening the browser
    // pauses the activity, so appResumed turns false and polling stops. Returning resumes it, and
    // polling restarts with both keys true.
    LaunchedEffect(appResumed, socialPending) {
        if (!appResumed || !socialPending) return@LaunchedEffect
        // busy disables the sign-in buttons while polling. The finally block clears it whether the
        // loop ends normally, fails or is cancelled.
        busy = true
        try {
            // Poll until the browser sign-in completes or is cancelled.
            while (session.pendingSocial() != null) {
                // A network call, so it runs on the IO dispatcher. For example, the first call
                // gets 409 and returns null, the loop waits 2000 ms, and the second call returns
                // the profile, which ends the loop through break.
                val signedIn = withContext(Dispatchers.IO) { signedInProfile(session) }
                if (signedIn != null) {
                    profileState.value = signedIn
                    consentPending = session.consentPending()
                    message = "Вход подтверждён. Аккаунт общий с сайтом."
                    break
                }
                delay(2000)
            }
            // Re-read after the loop as well, because the loop can also end when the session's
            // pending sign-in is cleared elsewhere, for example by the cancel button below.
            profileState.value = session.profile()
            socialPending = session.pendingSocial() != null
        } catch (exc: CancellationException) {
            throw exc
        } catch (exc: Exception) {
            message = exc.message ?: "Не удалось завершить вход"
            socialPending = session.pendingSocial() != null
        } finally {
            busy = false
        }
    }

    // Keyed on Unit, so it runs once per panel lifetime. It returns at once for a signed-out
    // panel, leaving nothing to revalidate.
    LaunchedEffect(Unit) {
        if (profileState.value == null) return@LaunchedEffect
        // Revalidate the saved account; keep it when that fails, e.g. offline.
        runCatching { withContext(Dispatchers.IO) { refreshSiteProfile(session) } }
            .onSuccess { profileState.value = it }
            .onFailure {
                // The stored profile stays in place, so the panel still shows the signed-in view
                // while offline.
                message = "Сохранённый аккаунт. Для проверки входа требуется сеть."
            }
    }

    // Browser sign-in through VK ID or Yandex; link = true adds the provider to the signed-in account.
    fun social(provider: String, link: Boolean = false) =
        social(scope, busyState, messageState, context, session, socialPendingState, provider, link)

    // Title shown above both the signed-out and signed-in views.
    Text("Аккаунт МИРвКНИГЕ", style = MaterialTheme.typography.titleLarge)
    // Shown in either view while a browser sign-in is unfinished. The cancel button stays enabled
    // even while busy, so a stuck poll can always be abandoned. Clearing the session's pending
    // sign-in also ends the poll loop at its next check.
    if (socialPending) {
        Text("Завершите вход в браузере и вернитесь в приложение.", modifier = Modifier.padding(vertical = 10.dp))
        TextButton(enabled = true, onClick = {
            session.cancelSocial(); socialPending = false; busy = false
            message = "Вход отменён"
        }) { Text("Отменить вход") }
    }

    // Signed-out view. The local social() with one or two arguments forwards to the file-level
    // social with this panel's state holders; the eight-argument call inside it resolves to the
    // file-level function because the local one cannot take that many arguments.
    if (profile == null) {
        Text(
            "Один аккаунт для приложения и сайта. Выберите удобный способ входа.",
            modifier = Modifier.padding(vertical = 12.dp),
        )
        // IntrinsicSize.Min plus fillMaxHeight gives both provider buttons the height of the
        // taller label, so a wrapped label does not leave them uneven.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(modifier = Modifier
                .weight(1f)
                .fillMaxHeight(), enabled = !busy && !socialPending, onClick = {
                social("vk")
            }) { Text("VK ID") }
            OutlinedButton(modifier = Modifier
                .weight(1f)
                .fillMaxHeight(), enabled = !busy && !socialPending, onClick = {
                social("yandex")
            }) { Text("Яндекс") }
        }
        Text(
            "При первом входе создадим аккаунт МИРвКНИГЕ. Можно также зарегистрироваться по email.",
            modifier = Modifier.padding(vertical = 10.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Switching between login and registration clears both password fields and the message but
        // keeps email and name.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(false to "Вход", true to "Регистрация").forEach { entry ->
                FilterChip(selected = register == entry.first, enabled = !busy && !socialPending, onClick = {
                    register = entry.first
                    password = ""
                    repeatPassword = ""
                    message = ""
                }, label = { Text(entry.second) })
            }
        }
        // Unlike the name and password fields, email also locks while a browser sign-in is
        // pending.
        OutlinedTextField(
            value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Email") }, enabled = !busy && !socialPending, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        // take(80) caps the name. Pasting 100 characters keeps only the first 80.
        if (register) OutlinedTextField(name, { name = it.take(80) }, Modifier.fillMaxWidth().padding(top = 10.dp), enabled = !busy, singleLine = true, label = { Text("Имя") })
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth().padding(top = 10.dp), singleLine = true,
            label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation(), enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (register) {
            // Only a hint: the submit button below checks only that the password is non-empty.
            Text("Минимум 12 символов", modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                repeatPassword, { repeatPassword = it }, Modifier.fillMaxWidth().padding(top = 10.dp), singleLine = true,
                label = { Text("Повторите пароль") }, visualTransformation = PasswordVisualTransformation(), enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is a separate Text, so contentDescription gives screen readers a name
                // for the checkbox itself.
                Checkbox(ageConfirmed, { ageConfirmed = it }, Modifier.semantics { contentDescription = "Возрастной доступ" }, enabled = !busy)
                Text("Подтверждаю возрастной доступ. Детские профили создаются через родительский аккаунт.", style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(termsAccepted, { termsAccepted = it }, Modifier.semantics { contentDescription = "Условия использования" }, enabled = !busy)
                // The terms version comes from the bundled legal.json, so the label matches
                // whatever version the asset declares.
                Text("Принимаю условия использования и правила контента версии ${legal.getString("version")}.", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { openSite(context, "/legal") }) { Text("Открыть") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(personalData, { personalData = it }, Modifier.semantics { contentDescription = "Обработка персональных данных" }, enabled = !busy)
                Text("Даю согласие на обработку персональных данных.", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { openSite(context, "/legal/consent-pd") }) { Text("Открыть") }
        }
        // The enable check covers email, password and the busy flags only. The repeat password,
        // name and the three consent boxes are handed to the routine unchecked.
        Button(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            enabled = !busy && !socialPending && email.isNotBlank() && password.isNotEmpty(),
            onClick = {
                busy = true
                scope.launch {
                    // Receives the mode flag and every form holder. busy is raised in the click
                    // handler before launch, and nothing in this lambda clears it.
                    accountPanelRegisterOrLogin(registerState, passwordState, repeatPasswordState, session, emailState, nameState,
                        termsAcceptedState, personalDataState, ageConfirmedState, profileState, consentPendingState, messageState, busyState)
                }
            },
        ) { Text(if (busy) "Проверяем…" else if (register) "Создать аккаунт" else "Войти") }
        // The password reset link appears only in login mode and opens the site rather than an
        // in-app flow.
        if (!register) TextButton(onClick = {
            openSite(context, "/password-reset")
        }) { Text("Забыли пароль?") }
    } else {
        // Signed-in view; profile is smart-cast to non-null here.
        Text(profile.name, modifier = Modifier.padding(top = 12.dp))
        Text(profile.email, style = MaterialTheme.typography.bodySmall)
        Text("Связанные способы входа", modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall)
        // Both providers are always offered for linking; the shown code does not filter out
        // providers already in profile.providers.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            listOf("vk" to "VK ID", "yandex" to "Яндекс").forEach { provider ->
                OutlinedButton(modifier = Modifier
                    .weight(1f), enabled = !busy && !socialPending, onClick = {
                    social(provider.first, true)
                }) { Text(provider.second) }
            }
        }
        // Clears the previous details text before loading, so the dialog never shows stale text
        // from an earlier load.
        TextButton(enabled = !busy, onClick = {
            busy = true
            readerDetailsText = ""
            scope.launch { accountPanelLoadReaderDetails(session, readerDetailsState, readerDetailsTextState, busyState, showReaderDetailsState) }
        }) { Text("Данные читательского билета") }
        // The consent block reuses the same three checkbox states as the registration form.
        // Because they are remembered at panel level, boxes ticked during registration are still
        // ticked here.
        if (consentPending) {
            Text(
                "Подтвердите документы аккаунта",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleSmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = ageConfirmed,
                    onCheckedChange = { ageConfirmed = it },
                    modifier = Modifier.semantics { contentDescription = "Возрастной доступ" },
                    enabled = !busy
                )
                Text("Подтверждаю возрастной доступ", style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it },
                    modifier = Modifier.semantics { contentDescription = "Условия использования" },
                    enabled = !busy
                )
                Text("Принимаю условия использования версии ${legal.getString("version")}", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { openSite(context, "/legal") }) { Text("Открыть") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = personalData,
                    onCheckedChange = { personalData = it },
                    modifier = Modifier.semantics { contentDescription = "Обработка персональных данных" },
                    enabled = !busy
                )
                Text("Даю согласие на обработку персональных данных", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { openSite(context, "/legal/consent-pd") }) { Text("Открыть") }
            // Enabled only when all three boxes are ticked; any one unticked keeps it disabled.
            Button(
                enabled = !busy && ageConfirmed && termsAccepted && personalData,
                onClick = {
                    busy = true
                    scope.launch { acceptConsentsAndReport(session, consentPendingState, messageState, busyState) }
                }
            ) { Text("Принять и продолжить") }
            // Offers the site's consent page as an alternative; the next parameter names the route
            // to return to after confirming.
            TextButton(onClick = { openSite(context, "/legal/consent?next=/account") }) { Text("Подтвердить на сайте") }
        }
        // Logout and account closing are both blocked while a browser sign-in is pending.
        TextButton(enabled = !busy && !socialPending, onClick = {
            busy = true
            scope.launch { logoutAndReport(session, messageState, profileState, busyState) }
        }) { Text("Выйти") }
        // Clears the confirmation word, password and message before opening, so an earlier
        // attempt's input or error never carries into a new dialog.
        TextButton(enabled = !busy && !socialPending, onClick = {
            confirmDelete = ""; confirmPassword = ""; message = ""
            showDelete = true
        }) { Text("Отозвать согласие, выйти и закрыть аккаунт") }
    }
    // The profile check uses the value read at the start of this composition, so the dialog closes
    // as soon as the profile becomes null.
    if (showDelete && profile != null) {
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    showDelete = false
                    confirmPassword = ""
                }
            },
            confirmButton = {
                deleteSection(scope, session, busyState, socialPendingState, confirmDeleteState, profileState, confirmPasswordState,
                    consentPendingState, showDeleteState, messageState)
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = {
                    showDelete = false
                    confirmPassword = ""
                }) { Text("Отмена") }
            },
            title = { Text("Отозвать согласие и закрыть аккаунт?") },
            text = {
                accountPanelContent(profileState, confirmPasswordState, busyState, scope, session, context, socialPendingState,
                    messageState, confirmDeleteState)
            }
        )
    }
    // key(readerDetails) rebuilds the dialog, and any state it remembers, whenever the details
    // value changes under equals. A save that returns new details therefore reopens the dialog
    // fresh.
    if (showReaderDetails) {
        key(readerDetails) {
            ReaderDetailsDialog(readerDetails, busy, readerDetailsText, {
                busy = true
                // AccountSaveAction is constructed and then invoked; it receives the value that
                // the dialog's save callback passes in.
                scope.launch { AccountSaveAction(session, it, readerDetailsState, showReaderDetailsState, messageState, readerDetailsTextState, busyState)() }
            }) { showReaderDetails = false }
        }
    }

    // One shared message line for both outcomes and errors. The delete dialog shows the same state
    // in the error colour.
    if (message.isNotBlank()) Text(message, modifier = Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.primary)
    Text(
        "Место чтения сохраняется на телефоне. Для переноса библиотеки используйте синхронизацию аккаунта, когда сайт подтвердит её доступность.",
        modifier = Modifier.padding(top = 14.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Requires the profile state to be non-null. Both readProfile(profile)!! calls throw if the panel is
 * composed before a profile is set. Password accounts get a password field, and the rest
 * re-confirm through a social provider.
 */
@Composable
private fun accountPanelContent(
    profile: MutableState<SiteProfile?>,
    confirmPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    session: SiteSession,
    context: Context,
    socialPending: MutableState<Boolean>,
    message: MutableState<String>,
    confirmDelete: MutableState<String>
) {
    // Dialog body. The password field or the provider buttons, plus the confirmation word, feed
    // the states that deleteSection's enable check reads.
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
            if (readProfile(profile)!!.passwordAvailable) {
                // Writes into confirmPassword, which deleteSection requires to be non-empty for
                // password accounts.
                OutlinedTextField(
                    value = passwordText(confirmPassword),
                    onValueChange = { setPasswordText(confirmPassword, it) },
                    modifier = Modifier,
                    enabled = !isLoading(busy),
                    label = { Text(text = "Пароль") },
                    isError = false,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    maxLines = 1
                )
            } else {
                // Accounts without a password re-confirm through a linked provider, started in
                // link mode (link = true). If providers contains neither "vk" nor "yandex", no
                // button is shown.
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
                readProfile(profile)!!.providers.filter { it in listOf("vk", "yandex") }
                    .forEach { provider ->
                        TextButton(
                            onClick = {
                                social(
                                    scope,
                                    busy,
                                    message,
                                    context,
                                    session,
                                    socialPending,
                                    provider,
                                    true
                                )
                            },
                            modifier = Modifier,
                            enabled = !isLoading(busy) && !isSocialBusy(socialPending),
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
                value = deleteConfirmText(confirmDelete),
                onValueChange = { setDeleteConfirm(confirmDelete, it) },
                modifier = Modifier,
                enabled = !isLoading(busy),
                label = { Text(text = "Напишите УДАЛИТЬ") },
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                singleLine = true,
                maxLines = 1
            )
            if (errorText(message).isNotBlank()) {
                // Reads the panel's shared message, so a failure from a re-confirm or deletion
                // attempt appears inside the dialog.
                Text(
                    text = errorText(message),
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    )
}

/**
 * Confirm button of the delete dialog. The word check uses exact String equality, so "УДАЛИТЬ"
 * enables it, while "удалить" or "УДАЛИТЬ " with a trailing space does not. For example, a
 * non-password profile with the word typed is enabled, and a password profile with the word but an
 * empty password is not.
 */
@Composable
private fun deleteSection(
    scope: CoroutineScope,
    session: SiteSession,
    busy: MutableState<Boolean>,
    socialPending: MutableState<Boolean>,
    confirmDelete: MutableState<String>,
    profile: MutableState<SiteProfile?>,
    confirmPassword: MutableState<String>,
    consentPending: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
    message: MutableState<String>
) {
    // socialPending is only used in the enabled check.
    TextButton(
        onClick = {
            onDeleteClick(
                scope = scope,
                session = session,
                busy = busy,
                confirmPassword = confirmPassword,
                profile = profile,
                consentPending = consentPending,
                showDelete = showDelete,
                message = message
            )
        },
        modifier = Modifier,
        // Deletion needs the typed confirmation word and, for password accounts, the password.
        enabled = !isLoading(busy) && !isSocialBusy(socialPending) &&
            deleteConfirmText(confirmDelete) == "УДАЛИТЬ" &&
            (!readProfile(profile)!!.passwordAvailable || passwordText(confirmPassword).length > 0),
        border = null,
        content = { Text(text = "Удалить аккаунт") }
    )
}

/**
 * busy is raised synchronously before launch, so the button disables on the next frame and a
 * double tap cannot start two deletions.
 */
private fun onDeleteClick(
    scope: CoroutineScope,
    session: SiteSession,
    busy: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    profile: MutableState<SiteProfile?>,
    consentPending: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
    message: MutableState<String>
) {
    setLoading(busy, true)
    scope.launch {
        // Gets the holders for password, profile, consent, dialog visibility, message and busy, so
        // the routine can update all of them after the request.
        deleteAccountAndReport(session, confirmPassword, profile, consentPending, showDelete, message, busy)
    }
}

/**
 * Thin setters and getters over .value. Reads made during composition still register with Compose,
 * so the composables above recompose when these states change.
 */
fun setPasswordText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDeleteConfirm(state: MutableState<String>, value: String) {
    state.value = value
}


private fun readProfile(state: MutableState<SiteProfile?>) = state.value

private fun passwordText(state: MutableState<String>) = state.value

private fun deleteConfirmText(state: MutableState<String>) = state.value

private fun errorText(state: MutableState<String>) = state.value

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun isSocialBusy(state: MutableState<Boolean>) = state.value

/**
 * Unlike the private helpers, this setter is internal, so it is visible across the module.
 */
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Opens the browser sign-in through [provider]; link = true adds it to the signed-in account. A
 * failed start leaves no pending sign-in.
 */
private fun social(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    session: SiteSession,
    socialPending: MutableState<Boolean>,
    provider: String,
    link: Boolean,
) {
    // Set before launch, so the buttons disable immediately and any earlier message disappears as
    // the attempt starts.
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            // BeginSocialAddress is constructed and invoked on the IO dispatcher; its result is
            // used as the browser address.
            val address = withContext(Dispatchers.IO) { BeginSocialAddress(session, provider, link)() }
            // Raised before startActivity. While the activity is still resumed, this starts
            // AccountPanel's poll. When the browser pauses the activity, the poll is cancelled,
            // and it restarts on return.
            socialPending.value = true
            // Uri.parse does not validate the address. An address no app can open makes
            // startActivity throw, which lands in the catch below.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
        } catch (error: Exception) {
            message.value = error.message ?: "Не удалось открыть вход"
            // Clears the session's pending sign-in and the flag together, so a failed start leaves
            // no poll running and no cancel banner.
            session.cancelSocial()
            socialPending.value = false
        } finally {
            // Clears busy in every outcome. After a successful start, the poll effect raises it
            // again once the app resumes.
            busy.value = false
        }
    }
}

/** The profile once the browser sign-in is complete, or null while the site still waits for it (409). */
private suspend fun signedInProfile(session: SiteSession): SiteProfile? =
    try {
        // FinishSocialSignIn is constructed and invoked. A returned profile means the site has
        // finished the sign-in.
        FinishSocialSignIn(session)()
    } catch (pending: OnlineReaderException) {
        // Any status other than 409 propagates to the poll loop's Exception handler, which shows
        // the message and stops polling.
        if (pending.status == 409) null else throw pending
    }
