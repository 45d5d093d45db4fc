package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and dialog texts of the library backup panel.
internal object ComposableSingletonsLibraryBackupPanelKt {
  /**
   * Each val holds one lambda created when the object is first accessed, so every caller receives
   * the same instance rather than a new lambda on each recomposition. The RowScope receiver lets
   * it be passed only where row-scoped content is expected.
   */
  internal val saveCopyLabel: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043f\u0438\u044e")
  }

  /**
   * Has the same row-scoped type as saveCopyLabel, so both fit the same kind of slot.
   */
  internal val restoreFromCopyLabel: @Composable RowScope.() -> Unit = {
    Text("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0437 \u043a\u043e\u043f\u0438\u0438")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
  }

  internal val copyPasswordLabel: @Composable () -> Unit = {
    Text("\u041f\u0430\u0440\u043e\u043b\u044c \u043a\u043e\u043f\u0438\u0438")
  }

  internal val repeatPasswordLabel: @Composable () -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c")
  }

  internal val mergeLabel: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0431\u044a\u0435\u0434\u0438\u043d\u0438\u0442\u044c")
  }

  /**
   * Separate val from cancelLabel despite equal text.
   */
  internal val cancelMergeLabel: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
  }

  /**
   * Shares the receiver-less type of the password labels.
   */
  internal val mergeWithPhoneLibraryTitle: @Composable () -> Unit = {
    Text("\u041e\u0431\u044a\u0435\u0434\u0438\u043d\u0438\u0442\u044c \u0441 \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430?")
  }
}
