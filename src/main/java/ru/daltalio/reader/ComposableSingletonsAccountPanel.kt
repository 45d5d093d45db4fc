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
   * Each lambda is built once with a fixed key and handed out unchanged, so callers get the same
   * instance on every recomposition. The false argument marks the body as not tracking captured
   * values. That holds here because every body uses only literals or the theme. Every key in this
   * object is distinct, and a new entry should take an unused one.
   */
  private var `lambda$_1273430167`: @Composable RowScope.() -> Unit = composableLambdaInstance(
      -1273430167, false
      ) @Composable { _: RowScope ->
        Text(text = "Отменить вход")
      } as @Composable RowScope.() -> Unit

  /**
   * The RowScope parameter is ignored. These lambdas fit content slots that supply a row scope,
   * such as button content.
   */
  private var `lambda$271476377`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(271476377, false) @Composable { _: RowScope ->
        Text(text = "Войти через VK ID")
      } as @Composable RowScope.() -> Unit

  private var `lambda$_1017814462`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1017814462, false) @Composable { _: RowScope ->
        Text(text = "Войти через Яндекс")
      } as @Composable RowScope.() -> Unit

  /**
   * The parameterless lambdas fit slots with no receiver, such as text field labels and dialog
   * titles.
   */
  private var `lambda$_1455517099`: @Composable () -> Unit = composableLambdaInstance(-1455517099,
      false) @Composable {
        Text(text = "Email")
      } as @Composable () -> Unit

  private var `lambda$_716911334`: @Composable () -> Unit = composableLambdaInstance(-716911334,
      false) @Composable {
        Text(text = "Имя в аккаунте")
      } as @Composable () -> Unit

  private var `lambda$2104453054`: @Composable () -> Unit = composableLambdaInstance(2104453054,
      false) @Composable {
        Text(text = "Пароль")
      } as @Composable () -> Unit

  private var `lambda$_1059977917`: @Composable () -> Unit = composableLambdaInstance(-1059977917,
      false) @Composable {
        Text(text = "Повторите пароль")
      } as @Composable () -> Unit

  private var `lambda$1957548352`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1957548352, false) @Composable { _: RowScope ->
        Text(text = "Прочитать документы ↗")
      } as @Composable RowScope.() -> Unit

  private var `lambda$_784218647`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-784218647, false) @Composable { _: RowScope ->
        Text(text = "Прочитать согласие ↗")
      } as @Composable RowScope.() -> Unit

  private var `lambda$1024194015`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1024194015, false) @Composable { _: RowScope ->
        Text(text = "Забыли пароль?")
      } as @Composable RowScope.() -> Unit

  private var `lambda$_683627543`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-683627543, false) @Composable { _: RowScope ->
        Text(text = "Мои данные · необязательно")
      } as @Composable RowScope.() -> Unit

  /**
   * The text matches the lambda declared above under 50, but it has a separate key and instance.
   * Editing one label leaves the other unchanged.
   */
  private var `lambda$1543523246`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1543523246, false) @Composable { _: RowScope ->
        Text(text = "Прочитать документы ↗")
      } as @Composable RowScope.() -> Unit

  /**
   * This duplicates the consent label above under its own key, so the two texts can drift apart if
   * only one is edited.
   */
  private var `lambda$_787284777`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-787284777, false) @Composable { _: RowScope ->
        Text(text = "Прочитать согласие ↗")
      } as @Composable RowScope.() -> Unit

  /**
   * The color is read from MaterialTheme at composition time. It follows whatever color scheme is
   * current where the label is placed.
   */
  private var `lambda$_397751119`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-397751119, false) @Composable { _: RowScope ->
        Text(
          text = "Удалить аккаунт",
          color = MaterialTheme.colorScheme.error,
        )
      } as @Composable RowScope.() -> Unit

  /**
   * This is a second copy of the red delete label with its own key. Change both if the wording or
   * color of the warning changes.
   */
  private var `lambda$699862995`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(699862995, false) @Composable { _: RowScope ->
        Text(
          text = "Удалить аккаунт",
          color = MaterialTheme.colorScheme.error,
        )
      } as @Composable RowScope.() -> Unit

  private var `lambda$_582309291`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-582309291, false) @Composable { _: RowScope ->
        Text(text = "Отмена")
      } as @Composable RowScope.() -> Unit

  private var `lambda$_1877950565`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1877950565, false) @Composable { _: RowScope ->
        Text(text = "Подтвердить документы")
      } as @Composable RowScope.() -> Unit

  private var `lambda$294523510`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(294523510, false) @Composable { _: RowScope ->
        Text(text = "Подтвердить документы на сайте ↗")
      } as @Composable RowScope.() -> Unit

  private var `lambda$800984146`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(800984146, false) @Composable { _: RowScope ->
        Text(text = "Выйти")
      } as @Composable RowScope.() -> Unit

  private var `lambda$_741295846`: @Composable () -> Unit = composableLambdaInstance(-741295846,
      false) @Composable {
        Text(text = "Удалить аккаунт?")
      } as @Composable () -> Unit

  private var `lambda$2013199046`: @Composable () -> Unit = composableLambdaInstance(2013199046,
      false) @Composable {
        Text(text = "Пароль аккаунта")
      } as @Composable () -> Unit

  private var `lambda$1554014443`: @Composable () -> Unit = composableLambdaInstance(1554014443,
      false) @Composable {
        // The label spells out the word the user is asked to type, so changing the word here
        // changes the instruction shown.
        Text(text = "Введите УДАЛИТЬ")
      } as @Composable () -> Unit

  /**
   * Each getter returns the stored instance and never builds a new lambda, so repeated calls give
   * back the same object.
   */
  internal fun `getLambda$_1273430167`():
        @Composable RowScope.() -> Unit = `lambda$_1273430167`

  internal fun `getLambda$271476377`():
        @Composable RowScope.() -> Unit = `lambda$271476377`

  internal fun `getLambda$_1017814462`():
        @Composable RowScope.() -> Unit = `lambda$_1017814462`

  internal fun `getLambda$_1455517099`(): @Composable () -> Unit = `lambda$_1455517099`

  internal fun `getLambda$_716911334`(): @Composable () -> Unit = `lambda$_716911334`

  internal fun `getLambda$2104453054`(): @Composable () -> Unit = `lambda$2104453054`

  internal fun `getLambda$_1059977917`(): @Composable () -> Unit = `lambda$_1059977917`

  internal fun `getLambda$1957548352`(): @Composable RowScope.() -> Unit =
      `lambda$1957548352`

  internal fun `getLambda$_784218647`(): @Composable RowScope.() -> Unit =
      `lambda$_784218647`

  internal fun `getLambda$1024194015`(): @Composable RowScope.() -> Unit =
      `lambda$1024194015`

  internal fun `getLambda$_683627543`(): @Composable RowScope.() -> Unit =
      `lambda$_683627543`

  internal fun `getLambda$1543523246`(): @Composable RowScope.() -> Unit =
      `lambda$1543523246`

  internal fun `getLambda$_787284777`(): @Composable RowScope.() -> Unit =
      `lambda$_787284777`

  internal fun `getLambda$_397751119`(): @Composable RowScope.() -> Unit =
      `lambda$_397751119`

  internal fun `getLambda$699862995`(): @Composable RowScope.() -> Unit =
      `lambda$699862995`

  internal fun `getLambda$_582309291`(): @Composable RowScope.() -> Unit =
      `lambda$_582309291`

  internal fun `getLambda$_1877950565`(): @Composable RowScope.() -> Unit =
      `lambda$_1877950565`

  internal fun `getLambda$294523510`(): @Composable RowScope.() -> Unit =
      `lambda$294523510`

  internal fun `getLambda$800984146`(): @Composable RowScope.() -> Unit =
      `lambda$800984146`

  internal fun `getLambda$_741295846`(): @Composable () -> Unit = `lambda$_741295846`

  internal fun `getLambda$2013199046`(): @Composable () -> Unit = `lambda$2013199046`

  internal fun `getLambda$1554014443`(): @Composable () -> Unit = `lambda$1554014443`
}
