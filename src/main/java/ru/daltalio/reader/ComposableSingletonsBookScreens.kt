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
   * None of these lambdas capture state, so each instance is built once and reused wherever it is
   * referenced. contentDescription is what screen readers announce for the icon.
   */
  internal val `lambda$1724198763`: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Найти книгу")
  }

  /**
   * The RowScope receiver lets this be passed as Row-based content. maxLines = 1 keeps the label
   * from wrapping.
   */
  internal val `lambda$113534158`: @Composable RowScope.() -> Unit = {
    Text("Все книги", maxLines = 1)
  }

  internal val `lambda$_1152126332`: @Composable () -> Unit = {
    Text("Название или автор")
  }

  /**
   * The LazyItemScope receiver means this is emitted as a lazy-list item. The 25 dp vertical
   * padding separates the message from its neighbours.
   */
  internal val `lambda$1996396997`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Ничего не найдено. Попробуйте название или фамилию автора.",
        Modifier.padding(vertical = 25.dp)
    )
  }

  internal val `lambda$903240736`: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "К каталогу")
  }

  internal val `lambda$886939254`: @Composable RowScope.() -> Unit = {
    Text("Отменить загрузку")
  }

  internal val `lambda$_1480954092`: @Composable RowScope.() -> Unit = {
    Text("Скачать для чтения без интернета")
  }

  internal val `lambda$1014663662`: @Composable RowScope.() -> Unit = {
    Text("Читать оригинал сначала")
  }

  internal val `lambda$_1509094698`: @Composable RowScope.() -> Unit = {
    Text("Новое прохождение")
  }

  internal val `lambda$834708237`: @Composable RowScope.() -> Unit = {
    Text("Мои онлайн-прохождения")
  }

  internal val `lambda$1977055822`: @Composable RowScope.() -> Unit = {
    Text("Сохранённые прохождения")
  }

  internal val `lambda$_247180928`: @Composable RowScope.() -> Unit = {
    Text("Страница произведения на сайте ↗")
  }

  internal val `lambda$_366513210`: @Composable RowScope.() -> Unit = {
    Text("Аккаунт на сайте")
  }
}
