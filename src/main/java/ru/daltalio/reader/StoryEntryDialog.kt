/*
 * Shows a modal dialog that collects an optional hero name and a form of address, then passes both
 * to onStart. The dismiss button and the dismiss request both call onClose instead. The name and
 * gender are remembered local state, so they survive recomposition but start fresh each time the
 * dialog enters composition.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun StoryEntryDialog(
    onStart: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Input is cut to 60 characters as typed but trimmed only on confirm, so a name of spaces
    // reaches onStart as an empty string.
    var name by remember { mutableStateOf("") }
    // It defaults to "masc" and is sent even when the name is blank and the choice was never
    // shown.
    var gender by remember { mutableStateOf("masc") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onStart(name.trim(), gender) }) { Text("К тексту") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Отмена") }
        },
        title = { Text("Добро пожаловать") },
        text = {
            Column {
                Text("Имя в истории необязательно. Некоторые произведения обращаются к читателю лично. Прежние прохождения сохранятся.")
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Имя героя") },
                    singleLine = true,
                )
                // Hiding the row on a blank name keeps the last gender choice.
                if (name.isNotBlank()) {
                    Text("Форма обращения в тексте")
                    Row {
                        TextButton(onClick = { gender = "masc" }) {
                            // A check mark prefix marks whichever option matches the current
                            // gender value.
                            Text((if (gender == "masc") "✓ " else "") + "Мужская")
                        }
                        TextButton(onClick = { gender = "fem" }) {
                            Text((if (gender == "fem") "✓ " else "") + "Женская")
                        }
                    }
                }
            }
        },
    )
}
