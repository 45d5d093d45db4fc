package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No entry captures state, so each instance is reused; the RowScope ones can only fill Row-scoped
 * slots such as button content.
 */
internal object ComposableSingletonsStoryEntryDialog {
  internal val `lambda$-930127976`: @Composable () -> Unit = {
    Text(text = "Начать свою историю")
  }

  internal val `lambda$-253134807`: @Composable () -> Unit = {
    Text(text = "Имя в истории")
  }

  internal val `lambda$1153922321`: @Composable RowScope.() -> Unit = {
    Text(text = "Начать чтение")
  }

  internal val `lambda$-1413900013`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }
}
