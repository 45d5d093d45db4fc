/*
 * Keeps four fixed Compose text lambdas as object fields, two plain and two with a RowScope
 * receiver, so each is created once and every caller reuses it.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStoryEntryDialog {
  internal val startOwnStoryTitle: @Composable () -> Unit = {
    Text(text = "Начать свою историю")
  }

  internal val storyNameLabel: @Composable () -> Unit = {
    Text(text = "Имя в истории")
  }

  /**
   * The RowScope receiver fits this label to row-content slots like button bodies; the text shown
   * does not depend on it.
   */
  internal val startReadingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Начать чтение")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }
}
