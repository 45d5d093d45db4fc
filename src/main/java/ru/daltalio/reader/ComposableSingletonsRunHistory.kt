/*
 * Holds four fixed Compose text lambdas as object fields, one plain and three with a RowScope
 * receiver, so each is built once and callers share the same instance.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRunHistory {
  internal val myRunsTitle: @Composable () -> Unit = {
    Text(text = "Мои прохождения")
  }

  /**
   * The RowScope receiver lets these labels fill row-content slots, such as a Material3 button's
   * body.
   */
  internal val restartLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Начать сначала")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }
}
