/*
 * Holds one shared instance of each composable lambda, and each lambda draws one fixed Russian
 * label, the back icon or a deletion message. Callers pass these in as slot content instead of
 * building a new lambda on each recomposition. The fields are internal vars, so code in this
 * module can replace one, and every later read gets the new lambda.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ComposableSingletonsNotebookScreen {
  /**
   * The content description lets screen readers announce the arrow as "Back".
   */
  internal var lambda_backIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, contentDescription="Назад")
  }

  internal var lambda_findHint: @Composable () -> Unit = {
    Text("Найти цитату, заметку или книгу")
  }

  internal var lambda_allBooks: @Composable () -> Unit = {
    Text("Все книги")
  }

  /**
   * The RowScope receiver lets this lambda fill a Row-shaped slot, such as the content of a
   * Material3 button.
   */
  internal var lambda_toFragment: @Composable RowScope.() -> Unit = {
    Text("К фрагменту")
  }

  internal var lambda_deleteEntry: @Composable RowScope.() -> Unit = {
    Text("Удалить запись")
  }

  internal var lambda_saveButton: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal var lambda_closeButton: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }

  internal var lambda_noteForQuote: @Composable () -> Unit = {
    Text("Заметка к цитате")
  }

  internal var lambda_yourThoughts: @Composable () -> Unit = {
    Text("Ваши мысли")
  }

  internal var lambda_deleteButton: @Composable RowScope.() -> Unit = {
    Text("Удалить")
  }

  internal var lambda_cancelButton: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal var lambda_deleteEntryQuestion: @Composable () -> Unit = {
    Text("Удалить запись?")
  }

  /**
   * The message says that only the quote and note are deleted from this phone, while the reading
   * position and bookmarks stay.
   */
  internal var lambda_deleteWarning: @Composable () -> Unit = {
    Text("Цитата и заметка будут удалены с этого телефона. Место чтения и закладки сохранятся.")
  }

  internal var lambda_saveButtonInDialog: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal var lambda_closeButtonInDialog: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
  }

  internal var lambda_noteForQuoteInDialog: @Composable () -> Unit = {
    Text("Заметка к цитате")
  }

  internal var lambda_yourThoughtsOptional: @Composable () -> Unit = {
    Text("Ваши мысли — необязательно")
  }
}
