/*
 * Registers or logs in through the site session depending on the register flag, running network
 * calls on the IO dispatcher and writing results into Compose state; any exception becomes the
 * message, and busy is cleared on every path.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPanelRegisterOrLogin(

    register: MutableState<Boolean>,

    password: MutableState<String>,

    confirmation: MutableState<String>,

    session: SiteSession,

    email: MutableState<String>,

    name: MutableState<String>,

    accepted: MutableState<Boolean>,

    dataAccepted: MutableState<Boolean>,

    ageConfirmed: MutableState<Boolean>,

    profile: MutableState<SiteProfile?>,

    consentPending: MutableState<Boolean>,

    message: MutableState<String>,

    busy: MutableState<Boolean>,

) {

    try {

        if (register.value) {

            // A mismatch throws IllegalStateException via error, so the catch below shows this
            // text and no request is sent.
            if (password.value != confirmation.value) {

                error("Пароли не совпадают")

            }

            val created = withContext(Dispatchers.IO) {

                // Both consent boxes are combined into a single flag; for example, accepted true
                // with dataAccepted false sends false.
                session.register(

                    email.value,

                    password.value,

                    name.value,

                    accepted.value && dataAccepted.value,

                    ageConfirmed.value,

                )

            }

            profile.value = created

            password.value = ""

            confirmation.value = ""

            // If acceptConsents throws, the profile stays set, consentPending stays true and the
            // catch overwrites the message.
            consentPending.value = true

            withContext(Dispatchers.IO) { session.acceptConsents() }

            consentPending.value = false

            message.value = "Аккаунт создан. С этим email и паролем можно войти на сайт."

        } else {

            val loggedIn = withContext(Dispatchers.IO) {

                session.login(email.value, password.value)

            }

            profile.value = loggedIn

            password.value = ""

            message.value = "Вход подтверждён сайтом"

        }

    } catch (e: Exception) {

        message.value = e.message ?: "Не удалось связаться с сайтом"

    } finally {

        busy.value = false

    }

}
