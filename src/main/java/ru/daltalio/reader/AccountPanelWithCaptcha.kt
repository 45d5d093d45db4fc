/*
 * Runs the account panel of the reader app: site login, registration with captcha, social sign-in,
 * profile and display-name editing, and the reader status and notification switches. The form
 * state is kept in Compose MutableState holders, most of them saveable, and the local functions
 * share them. Each action sets the busy flag, runs SiteSession calls on Dispatchers.IO inside the
 * composition's coroutine scope, writes the result or an error text back into state, and clears
 * busy in a finally block. The top-level run functions take the same holders as parameters. For
 * captcha, a failed login or registration stores the sid and image URL from the reply, and the
 * next attempt sends them back with the typed answer.
 */
package ru.daltalio.reader

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the panel's state and actions, so every local function below reads and writes the same
 * holders. Values kept with rememberSaveable survive recreation; those kept with plain remember
 * start over.
 */
@Composable
internal fun AccountPanel(session: SiteSession, config: ReaderConfig, bookMetadata: MetadataResult?, comments: List<SiteMessage>, onConfigChange: (ReaderConfig) -> Unit, onLoadComments: (Int, Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val loginText = rememberSaveable { mutableStateOf("") }
    val emailText = rememberSaveable { mutableStateOf("") }
    val passwordText = rememberSaveable { mutableStateOf("") }
    val regLoginText = rememberSaveable { mutableStateOf("") }
    val regEmailText = rememberSaveable { mutableStateOf("") }
    val regPasswordText = rememberSaveable { mutableStateOf("") }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val regPasswordVisible = rememberSaveable { mutableStateOf(false) }
    val registerMode = rememberSaveable { mutableStateOf(false) }
    val socialPending = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so after recreation this is false until the lifecycle observer sees the next
    // ON_RESUME.
    val resumed = remember { mutableStateOf(false) }
    val captchaRequired = rememberSaveable { mutableStateOf(false) }
    val captchaURL = rememberSaveable { mutableStateOf("") }
    val captchaSID = rememberSaveable { mutableStateOf("") }
    val captchaKey = rememberSaveable { mutableStateOf("") }
    val resetEmail = rememberSaveable { mutableStateOf("") }
    val changeEmail = rememberSaveable { mutableStateOf("") }
    val regDisplayName = rememberSaveable { mutableStateOf("") }
    val busy = rememberSaveable { mutableStateOf(false) }
    val message = rememberSaveable { mutableStateOf("") }
    val statusMessage = rememberSaveable { mutableStateOf("") }
    // Not saveable, so after recreation the profile is null until loadProfile or runLogin fills it
    // again.
    val profile = remember { mutableStateOf<SiteProfile?>(null) }
    val readerDetails = remember { mutableStateOf(ReaderDetails()) }
    val displayName = rememberSaveable { mutableStateOf("") }
    // Seeded from config.status only on first composition; later config changes do not overwrite
    // it.
    val statusText = rememberSaveable { mutableStateOf(config.status) }
    val statusOptions = rememberSaveable { mutableStateOf(emptyList<ReaderStatusOption>()) }
    // Set to true only after both the reader details and the statuses load without error. Login
    // and profile reloads reset it to false.
    val editorLoaded = rememberSaveable { mutableStateOf(false) }

    // Track whether the screen is in the foreground.
    DisposableEffect(lifecycle) {
        // Only resume and pause change the flag; all other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumed.value = true
                Lifecycle.Event.ON_PAUSE -> resumed.value = false
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // Keyed on lifecycle, so a new owner removes the old observer before adding a new one, and
        // the old lifecycle keeps no reference to it.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Uses the exception's own message when there is one. A throwable with a null message gets the
    // fixed "server not responding" text.
    fun accountMessage(error: Throwable): String =
        error.message ?: "Сервер временно не отвечает. Попробуйте ещё раз."

    suspend fun loadReaderEditor() {
        // Without the main cookie there is no session to ask, so the method returns before
        // touching busy or the status message.
        if (!session.hasMainCookie) return
        statusMessage.value = ""
        busy.value = true
        try {
            // The objectId and markId of these details feed the statuses request below. A failure
            // here skips both that request and editorLoaded.
            readerDetails.value = withContext(Dispatchers.IO) { session.readerDetails() }
            val details = readerDetails.value
            statusMessage.value = withContext(Dispatchers.IO) {
                session.loadStatuses(details.objectId, details.markId)
            }.message
            editorLoaded.value = true
        } catch (error: Exception) {
            statusMessage.value = accountMessage(error)
        } finally {
            busy.value = false
        }
    }

    // Sets busy before the launch, so the UI sees it at once. runReaderEditorLoad does not set
    // busy itself and only clears it in its finally block.
    fun launchReaderEditorLoad() {
        statusMessage.value = ""
        readerDetails.value = session.readerDetails()
        busy.value = true
        scope.launch { runReaderEditorLoad(session, readerDetails, statusMessage, busy, editorLoaded) }
    }

    // Clears the flag, image URL, sid and typed answer together, so a later request carries no
    // stale sid.
    fun clearCaptcha() {
        captchaRequired.value = false
        captchaURL.value = ""
        captchaSID.value = ""
        captchaKey.value = ""
    }

    // Switching between login and registration clears the password, captcha answer and message,
    // but keeps the login and email fields.
    fun selectMode(register: Boolean) {
        registerMode.value = register
        passwordText.value = ""
        captchaKey.value = ""
        message.value = ""
    }

    suspend fun loadProfile() {
        if (!session.hasMainCookie) return
        message.value = ""
        busy.value = true
        // On failure this falls back to a local profile: a login text of "reader1" gives
        // SiteProfile(displayName = "reader1"), and an empty login gives SiteProfile(). Either way
        // the profile is non-null after this step, which the !! below relies on.
        profile.value = try {
            withContext(Dispatchers.IO) { session.loadSiteProfile() }
        } catch (error: Exception) {
            message.value = accountMessage(error)
            loginText.value.takeIf { it.isNotEmpty() }?.let {
                SiteProfile(displayName = it)
            } ?: SiteProfile()
        } finally {
            busy.value = false
        }
        displayName.value = profile.value!!.displayNameValue
        editorLoaded.value = false
        // busy has just been cleared, and loadReaderEditor sets it again. The editor loads only
        // for an authorized profile.
        if (profile.value!!.authorized) loadReaderEditor()
    }

    fun launchProfileLoad() {
        scope.launch { loadProfile() }
    }

    fun login() {
        // Set before the coroutine starts; runLogin clears it in its finally block.
        busy.value = true
        message.value = ""
        scope.launch {
            runLogin(
                loginText,
                passwordText,
                statusMessage,
                editorLoaded,
                session,
                captchaKey,
                captchaSID,
                captchaRequired,
                captchaURL,
                message,
                profile,
                displayName,
                busy
            )
        }
    }

    fun requestReset() {
        busy.value = true
        scope.launch { runPasswordReset(session, resetEmail, busy, message) }
    }

    fun changeEmailAddress() {
        busy.value = true
        scope.launch { runEmailChange(session, changeEmail, busy, message) }
    }

    fun social(provider: String, link: Boolean = false) {
        busy.value = true
        message.value = ""
        scope.launch {
            try {
                val address = withContext(Dispatchers.IO) { session.socialLoginAddress(provider, link) }
                // Marked pending before the browser opens. If resolving the address, the activity
                // cast or startActivity throws, the catch block cancels the social flow and clears
                // the flag.
                socialPending.value = true
                (context as ComponentActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
            } catch (error: Exception) {
                message.value = error.message ?: "Не удалось открыть вход"
                session.cancelSocial()
                socialPending.value = false
            } finally {
                busy.value = false
            }
        }
    }

    // The follow-up profile reload runs as its own coroutine, so it goes on even when this call
    // has already returned.
    suspend fun saveDisplayName() {
        message.value = ""
        busy.value = true
        try {
            val saved = withContext(Dispatchers.IO) { session.changeDisplayName(displayName.value) }
            // The session returns a boolean, and each value picks one of the two fixed messages.
            message.value = if (saved) "Имя на сайте изменено" else "Имя отклонено сайтом"
            launchProfileLoad()
        } catch (error: Exception) {
            message.value = accountMessage(error)
        } finally {
            busy.value = false
        }
    }

    // Returns the server's text for the status change, and chooseReadingStatus shows it as the
    // status message.
    suspend fun openReaderStatus(status: ReaderStatusOption): String {
        return withContext(Dispatchers.IO) {
            session.updateBookReaderStatus(status.value)
        }
    }

    fun chooseReadingStatus(status: ReaderStatusOption) {
        // The previous title comes back if the server does not save the choice.
        val previous = statusText.value
        statusText.value = status.title
        statusMessage.value = ""
        scope.launch {
            busy.value = true
            try {
                statusMessage.value = openReaderStatus(status)
            } catch (error: Exception) {
                statusText.value = previous
                statusMessage.value = accountMessage(error)
            } finally {
                busy.value = false
            }
        }
    }

    // Updates config before the server answers. The config captured at call time is kept so a
    // failed request can restore it.
    fun toggleReadingNotification(value: Boolean) {
        val oldConfig = config
        val updated = oldConfig.copy(readingNotificationsEnabled = value)
        onConfigChange(updated)
        statusMessage.value = ""
        scope.launch {
            busy.value = true
            try {
                statusMessage.value = withContext(Dispatchers.IO) {
                    session.changeReadingNotification(value)
                }.message
            } catch (error: Exception) {
                // Restores the config captured when the toggle was tapped, even if other changes
                // happened in between.
                onConfigChange(oldConfig)
                statusMessage.value = accountMessage(error)
            } finally {
                busy.value = false
            }
        }
    }

    fun commentOwnerName(author: SiteUser): String {
        val current = profile.value
        // A comment's author is shown under the current profile's name when the linked raw id
        // matches; with no profile loaded, the author's own name is used.
        return if (current != null && author.linkedRawProfileId == current.rawProfileId) {
            current.displayName
        } else {
            author.displayName
        }
    }

    suspend fun register() {
        message.value = ""
        busy.value = true
        try {
            val result = withContext(Dispatchers.IO) {
                session.register(
                    regLoginText.value,
                    regEmailText.value,
                    regPasswordText.value,
                    captchaKey.value,
                    captchaSID.value
                )
            }
            // On success the captcha state is cleared and the profile is reloaded in a separate
            // coroutine. Otherwise the reply's captcha flag, image and sid replace the stored
            // ones.
            if (result.loggedIn) {
                clearCaptcha()
                message.value = "Аккаунт создан"
                launchProfileLoad()
            } else {
                captchaRequired.value = result.captchaRequired
                captchaURL.value = result.captchaImageUrl
                captchaSID.value = result.sid
                // A new captcha makes the typed answer stale, because the answer belongs to the
                // previous sid.
                if (result.captchaRequired) captchaKey.value = ""
                message.value = result.status
            }
        } catch (error: Exception) {
            message.value = accountMessage(error)
        } finally {
            busy.value = false
        }
    }

}

@Composable
internal fun SocialProviderButton(
    profile: MutableState<SiteProfile?>,
    provider: String,
    title: String,
    onClick: () -> Unit
) {
    // Reads profile.value with !!, so it must only be shown once a profile has been loaded. A
    // provider already in the profile's providers list gets the confirm label, and any other gets
    // the connect label.
    OutlinedButton(onClick = onClick) {
        Text(
            if (profile.value!!.providers.contains(provider)) "Подтвердить $title"
            else "Подключить $title"
        )
    }
}

/**
 * Sends the typed login, password and captcha fields to the site and writes the outcome into the
 * holders. The caller sets busy beforehand, and the finally block below clears it on every path.
 */
suspend fun runLogin(
    loginText: MutableState<String>,
    passwordText: MutableState<String>,
    statusMessage: MutableState<String>,
    editorLoaded: MutableState<Boolean>,
    session: SiteSession,
    captchaKey: MutableState<String>,
    captchaSID: MutableState<String>,
    captchaRequired: MutableState<Boolean>,
    captchaURL: MutableState<String>,
    message: MutableState<String>,
    profile: MutableState<SiteProfile?>,
    displayName: MutableState<String>,
    busy: MutableState<Boolean>
): Unit {
    try {
        val result = withContext(Dispatchers.IO) {
            session.login(
                loginText.value,
                passwordText.value,
                captchaKey.value,
                captchaSID.value
            )
        }
        if (result.loggedIn) {
            // Clears the same four captcha fields as clearCaptcha, so the next attempt starts
            // without a sid.
            captchaRequired.value = false
            captchaURL.value = ""
            captchaSID.value = ""
            captchaKey.value = ""
            message.value = "Вход выполнен"
            try {
                profile.value = withContext(Dispatchers.IO) {
                    session.loadSiteProfile()
                }
            } catch (error: Exception) {
                message.value = error.message
                    ?: "Сервер временно не отвечает. Попробуйте ещё раз."
                // Uses the same fallback as loadProfile: a profile named after the typed login, or
                // a default profile when the login is empty.
                profile.value = if (loginText.value.isEmpty()) {
                    SiteProfile()
                } else {
                    SiteProfile(displayName = loginText.value)
                }
            }
            // Safe to dereference, because both branches above assign a non-null profile.
            displayName.value = profile.value!!.displayNameValue
            statusMessage.value = ""
            // Resetting this means the reader editor is loaded again for the new account. runLogin
            // does not load it itself.
            editorLoaded.value = false
        } else {
            // On failure the sid and image come from the reply. The typed captcha answer is
            // cleared when a new captcha is asked for, because it belongs to the old sid.
            captchaRequired.value = result.captchaRequired
            captchaURL.value = result.captchaImageUrl
            captchaSID.value = result.sid
            if (result.captchaRequired) captchaKey.value = ""
            message.value = result.status
        }
    } catch (error: Exception) {
        message.value = error.message
            ?: "Сервер временно не отвечает. Попробуйте ещё раз."
    } finally {
        busy.value = false
    }
}

/**
 * Does the same work as loadReaderEditor but skips the cookie check and does not set busy. Callers
 * must set busy before launching it.
 */
suspend fun runReaderEditorLoad(
    session: SiteSession,
    readerDetails: MutableState<ReaderDetails>,
    statusMessage: MutableState<String>,
    busy: MutableState<Boolean>,
    editorLoaded: MutableState<Boolean>
): Unit {
    try {
        val details = withContext(Dispatchers.IO) { session.readerDetails() }
        readerDetails.value = details
        statusMessage.value = withContext(Dispatchers.IO) {
            session.loadStatuses(
                details.objectId,
                details.markId
            )
        }.message
        editorLoaded.value = true
    } catch (error: Exception) {
        statusMessage.value = error.message
            ?: "Сервер временно не отвечает. Попробуйте ещё раз."
    } finally {
        busy.value = false
    }
}

/**
 * Shows the status text from the reset reply. The caller sets busy, and this function clears it in
 * its finally block.
 */
suspend fun runPasswordReset(
    session: SiteSession,
    resetEmail: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>
): Unit {
    try {
        // The email is read when the call starts, so edits typed while the request runs are not
        // sent.
        message.value =
            withContext(Dispatchers.IO) { session.requestPasswordReset(resetEmail.value) }
                .status
    } catch (error: Exception) {
        message.value = error.message
            ?: "Сервер временно не отвечает. Попробуйте ещё раз."
    } finally {
        busy.value = false
    }
}

/**
 * The caller sets busy first. This function clears it in its finally block whether the change
 * works or fails.
 */
suspend fun runEmailChange(
    session: SiteSession,
    changeEmail: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>
): Unit {
    try {
        // The call's result is not read, so any call that does not throw shows the fixed "email
        // sent" text.
        withContext(Dispatchers.IO) { session.changeEmail(changeEmail.value) }
        message.value = "Письмо отправлено"
    } catch (error: Exception) {
        message.value = error.message
            ?: "Сервер временно не отвечает. Попробуйте ещё раз."
    } finally {
        busy.value = false
    }
}
