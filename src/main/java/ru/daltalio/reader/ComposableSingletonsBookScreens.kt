/*
 * Holds book-screen icons and text labels as composable lambdas stored in vals of one object, so
 * each lambda is built once and the same instance can be passed to composable slot parameters on
 * every call. The RowScope lambdas fit row-content slots, the LazyItemScope one fits a lazy list
 * item, and the rest fit slots without a receiver.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * logical class to group Composable functions
 */
@Suppress("ClassName", "TestFunctionName")
object ComposableSingletonsBookScreens {
  /**
   * The content description is what accessibility services announce, since the icon shows no text
   * of its own.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Найти книгу")
  }

  /**
   * maxLines = 1 keeps this label on a single line inside its row.
   */
  internal val allBooksLabel: @Composable RowScope.() -> Unit = {
    Text("Все книги", maxLines = 1)
  }

  internal val titleOrAuthorPlaceholder: @Composable () -> Unit = {
    Text("Название или автор")
  }

  /**
   * The 25 dp vertical padding, applied above and below, separates this message from neighbouring
   * list items.
   */
  internal val nothingFoundItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Ничего не найдено. Попробуйте название или фамилию автора.",
        Modifier.padding(vertical = 25.dp)
    )
  }

  internal val backToCatalogIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "К каталогу")
  }

  internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
    Text("Отменить загрузку")
  }

  internal val downloadForOfflineLabel: @Composable RowScope.() -> Unit = {
    Text("Скачать для чтения без интернета")
  }

  internal val readOriginalFromStartLabel: @Composable RowScope.() -> Unit = {
    Text("Читать оригинал сначала")
  }

  internal val newPlaythroughLabel: @Composable RowScope.() -> Unit = {
    Text("Новое прохождение")
  }

  internal val onlinePlaythroughsLabel: @Composable RowScope.() -> Unit = {
    Text("Мои онлайн-прохождения")
  }

  internal val savedPlaythroughsLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранённые прохождения")
  }

  /**
   * The arrow is part of the displayed string itself, not a separate icon.
   */
  internal val workPageLabel: @Composable RowScope.() -> Unit = {
    Text("Страница произведения на сайте ↗")
  }

  internal val siteAccountLabel: @Composable RowScope.() -> Unit = {
    Text("Аккаунт на сайте")
  }
}
