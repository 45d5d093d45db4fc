package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog texts of the library backup panel.
internal object ComposableSingletonsLibraryBackupPanelKt {
  /**
   * RowScope receiver lets these vals be passed as content to Row-based slots such as a button's.
   * Held in an object, each lambda is built once and reused on every recomposition.
   */
  internal val `lambda$_132980466`: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e")
  }

  internal val `lambda$_23444532`: @Composable RowScope.() -> Unit = {
    Text("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0437 \u043a\u043e\u043f\u0438\u0438")
  }

  internal val `lambda$1247450048`: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
  }

  /**
   * No receiver, so this fits plain composable slots like a text field label or dialog title.
   */
  internal val `lambda$2140238678`: @Composable () -> Unit = {
    Text("\u041f\u0430\u0440\u043e\u043b\u044c \u043a\u043e\u043f\u0438\u0438")
  }

  internal val `lambda$_190629455`: @Composable () -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c")
  }

  internal val `lambda$671810078`: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0431\u044a\u0435\u0434\u0438\u043d\u0438\u0442\u044c")
  }

  /**
   * Separate val from the one above despite equal text.
   */
  internal val `lambda$_1790775008`: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
  }

  internal val `lambda$_1970539739`: @Composable () -> Unit = {
    Text("\u041e\u0431\u044a\u0435\u0434\u0438\u043d\u0438\u0442\u044c \u0441 \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430?")
  }
}
