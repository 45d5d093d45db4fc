package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every recomposition; the RowScope
 * entries need a Row-scoped slot such as button content.
 */
internal object ComposableSingletonsRunHistory {
  internal val `lambda$-81426969`: @Composable () -> Unit = {
    Text(text = "Мои прохождения")
  }

  internal val `lambda$-1989686073`: @Composable RowScope.() -> Unit = {
    Text(text = "Начать сначала")
  }

  internal val `lambda$1023108937`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$-993953952`: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть")
  }
}
