/*
 * Holds one prebuilt composable lambda for each piece of account panel text, and hands each one
 * out through a getter. Kotlin creates every lambda once, when the object is first accessed. Each
 * lambda only draws a single Text. Lambdas typed with a RowScope receiver ignore that receiver and
 * fit any slot that takes RowScope content, while the parameterless ones fit plain composable
 * slots. The fields are set once and nothing here reassigns them, so each getter returns the same
 * instance on every call and callers pass an unchanged reference across recompositions.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Singleton composable lambdas with the button and field labels of the account panel.
 */
internal object ComposableSingletonsAccountPanel {
  /**
   * Each composableLambdaInstance call here passes its own integer key, different from every other
   * key in this object, and false as its tracked flag. The trailing cast retypes the returned
   * lambda object as the function type that the getters expose.
   */
  private var cancelSignInLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1273430167, false
      ) @Composable { _: RowScope ->
        Text(text = "Отменить вход")
      } as @Composable RowScope.() -> Unit

  /**
   * The receiver parameter is unnamed, so nothing in the block uses RowScope; the receiver type
   * only decides which slots accept this lambda.
   */
  private var vkSignInLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(271476377, false) @Composable { _: RowScope ->
        Text(text = "Войти через VK ID")
      } as @Composable RowScope.() -> Unit

  private var yandexSignInLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1017814462, false) @Composable { _: RowScope ->
        Text(text = "Войти через Яндекс")
      } as @Composable RowScope.() -> Unit

  /**
   * Parameterless lambdas like this one take no RowScope, so they can be invoked with no receiver,
   * as a text field label slot does.
   */
  private var emailLabel: @Composable () -> Unit = composableLambdaInstance(-1455517099,
      false) @Composable {
        Text(text = "Email")
      } as @Composable () -> Unit

  private var accountNameLabel: @Composable () -> Unit = composableLambdaInstance(-716911334,
      false) @Composable {
        Text(text = "Имя в аккаунте")
      } as @Composable () -> Unit

  private var passwordLabel: @Composable () -> Unit = composableLambdaInstance(2104453054,
      false) @Composable {
        Text(text = "Пароль")
      } as @Composable () -> Unit

  /**
   * This text differs from passwordLabel's, and it also has its own key and instance.
   */
  private var repeatPasswordLabel: @Composable () -> Unit = composableLambdaInstance(-1059977917,
      false) @Composable {
        Text(text = "Повторите пароль")
      } as @Composable () -> Unit

  /**
   * The arrow is part of the displayed string rather than a separate icon, so changing it means
   * editing the text.
   */
  private var readDocumentsLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1957548352, false) @Composable { _: RowScope ->
        Text(text = "Прочитать документы ↗")
      } as @Composable RowScope.() -> Unit

  private var readConsentLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-784218647, false) @Composable { _: RowScope ->
        Text(text = "Прочитать согласие ↗")
      } as @Composable RowScope.() -> Unit

  private var forgotPasswordLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1024194015, false) @Composable { _: RowScope ->
        Text(text = "Забыли пароль?")
      } as @Composable RowScope.() -> Unit

  /**
   * The whole string, including the separator dot and the word after it, is one Text, so it
   * renders and wraps as a single run.
   */
  private var myDataLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-683627543, false) @Composable { _: RowScope ->
        Text(text = "Мои данные · необязательно")
      } as @Composable RowScope.() -> Unit

  /**
   * The text matches readDocumentsLabel above, but it has a separate key and instance.
   * Editing one label leaves the other unchanged.
   */
  private var pendingReadDocumentsLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1543523246, false) @Composable { _: RowScope ->
        Text(text = "Прочитать документы ↗")
      } as @Composable RowScope.() -> Unit

  /**
   * Like pendingReadDocumentsLabel, this repeats readConsentLabel's text under a different key.
   */
  private var pendingReadConsentLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-787284777, false) @Composable { _: RowScope ->
        Text(text = "Прочитать согласие ↗")
      } as @Composable RowScope.() -> Unit

  /**
   * The error colour is read from MaterialTheme each time the lambda runs, so it follows the
   * colour scheme around the call site rather than one fixed when the object was created.
   */
  private var deleteAccountLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-397751119, false) @Composable { _: RowScope ->
        Text(
          text = "Удалить аккаунт",
          color = MaterialTheme.colorScheme.error,
        )
      } as @Composable RowScope.() -> Unit

  /**
   * Same text and colour as deleteAccountLabel, but a separate instance with its own key.
   */
  private var confirmDeleteAccountLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(699862995, false) @Composable { _: RowScope ->
        Text(
          text = "Удалить аккаунт",
          color = MaterialTheme.colorScheme.error,
        )
      } as @Composable RowScope.() -> Unit

  /**
   * Shorter than cancelSignInLabel's text, and the two are separate instances.
   */
  private var cancelLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-582309291, false) @Composable { _: RowScope ->
        Text(text = "Отмена")
      } as @Composable RowScope.() -> Unit

  private var confirmDocumentsLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1877950565, false) @Composable { _: RowScope ->
        Text(text = "Подтвердить документы")
      } as @Composable RowScope.() -> Unit

  private var confirmDocumentsOnSiteLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(294523510, false) @Composable { _: RowScope ->
        Text(text = "Подтвердить документы на сайте ↗")
      } as @Composable RowScope.() -> Unit

  private var logoutLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(800984146, false) @Composable { _: RowScope ->
        Text(text = "Выйти")
      } as @Composable RowScope.() -> Unit

  /**
   * A title rather than button content, so it has the parameterless type.
   */
  private var deleteAccountTitle: @Composable () -> Unit = composableLambdaInstance(-741295846,
      false) @Composable {
        Text(text = "Удалить аккаунт?")
      } as @Composable () -> Unit

  private var accountPasswordLabel: @Composable () -> Unit = composableLambdaInstance(2013199046,
      false) @Composable {
        Text(text = "Пароль аккаунта")
      } as @Composable () -> Unit

  /**
   * This lambda only draws the prompt; nothing in this object compares any input with the word
   * shown.
   */
  private var typeDeleteWordLabel: @Composable () -> Unit = composableLambdaInstance(1554014443,
      false) @Composable {
        Text(text = "Введите УДАЛИТЬ")
      } as @Composable () -> Unit

  /**
   * Each getter returns the stored field itself rather than building a new lambda, so repeated
   * calls yield identical references.
   */
  internal fun getCancelSignInLabel():
        @Composable RowScope.() -> Unit = cancelSignInLabel

  internal fun getVkSignInLabel():
        @Composable RowScope.() -> Unit = vkSignInLabel

  internal fun getYandexSignInLabel():
        @Composable RowScope.() -> Unit = yandexSignInLabel

  /**
   * Parameterless getters return lambdas callable without a RowScope receiver; passing one where
   * RowScope content is required fails to compile.
   */
  internal fun getEmailLabel(): @Composable () -> Unit = emailLabel

  internal fun getAccountNameLabel(): @Composable () -> Unit = accountNameLabel

  internal fun getPasswordLabel(): @Composable () -> Unit = passwordLabel

  internal fun getRepeatPasswordLabel(): @Composable () -> Unit = repeatPasswordLabel

  internal fun getReadDocumentsLabel(): @Composable RowScope.() -> Unit =
      readDocumentsLabel

  internal fun getReadConsentLabel(): @Composable RowScope.() -> Unit =
      readConsentLabel

  internal fun getForgotPasswordLabel(): @Composable RowScope.() -> Unit =
      forgotPasswordLabel

  internal fun getMyDataLabel(): @Composable RowScope.() -> Unit =
      myDataLabel

  /**
   * Returns the instance stored in pendingReadDocumentsLabel, which is not the one
   * getReadDocumentsLabel returns, even though both draw the same text.
   */
  internal fun getPendingReadDocumentsLabel(): @Composable RowScope.() -> Unit =
      pendingReadDocumentsLabel

  internal fun getPendingReadConsentLabel(): @Composable RowScope.() -> Unit =
      pendingReadConsentLabel

  /**
   * Returns deleteAccountLabel, not confirmDeleteAccountLabel; the two look identical on screen,
   * so the getter name is the only thing that tells them apart.
   */
  internal fun getDeleteAccountLabel(): @Composable RowScope.() -> Unit =
      deleteAccountLabel

  internal fun getConfirmDeleteAccountLabel(): @Composable RowScope.() -> Unit =
      confirmDeleteAccountLabel

  internal fun getCancelLabel(): @Composable RowScope.() -> Unit =
      cancelLabel

  internal fun getConfirmDocumentsLabel(): @Composable RowScope.() -> Unit =
      confirmDocumentsLabel

  internal fun getConfirmDocumentsOnSiteLabel(): @Composable RowScope.() -> Unit =
      confirmDocumentsOnSiteLabel

  internal fun getLogoutLabel(): @Composable RowScope.() -> Unit =
      logoutLabel

  internal fun getDeleteAccountTitle(): @Composable () -> Unit = deleteAccountTitle

  internal fun getAccountPasswordLabel(): @Composable () -> Unit = accountPasswordLabel

  /**
   * Returns the same typeDeleteWordLabel instance on every call.
   */
  internal fun getTypeDeleteWordLabel(): @Composable () -> Unit = typeDeleteWordLabel
}
