/*
 * Holds the optional reader profile (name, gender, age) and converts it to and from JSON.
 * payload() holds the single set of checks: parse() runs it on incoming objects, and the dialog
 * runs it before handing edits to onSave. The dialog keeps its own editable copies of the fields,
 * builds a ReaderDetails only when Save is pressed, and shows any failure inline instead of
 * closing. While busy is true, the inputs, Save and Cancel are disabled and dismissal does
 * nothing.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONException
import org.json.JSONObject

/**
 * All fields are optional: an empty name and a null gender or age mean not given.
 */
data class ReaderDetails(val fullName: String = "", val gender: String? = null, val age: Int? = null) {
    /**
     * Validates and serializes in one step. A failed check throws IllegalArgumentException with a
     * user-facing message. The 180 limit counts the trimmed name, but control characters (below
     * 32, or 127) are rejected anywhere in the untrimmed one, so a trailing newline still fails.
     */
    @Throws(JSONException::class)
    fun payload(): JSONObject {
        val name = fullName.trim()
        require(name.length <= 180 && fullName.none { it.code < 32 || it.code == 127 }) { "ФИО слишком длинное или содержит недопустимые символы" }
        require(gender == null || gender == "male" || gender == "female") { "Выберите пол или оставьте его неуказанным" }
        require(age == null || age in 0..120) { "Возраст должен быть от 0 до 120 лет" }
        // Missing gender and age are written as JSON null rather than left out, and the trimmed
        // name is sent.
        return JSONObject().put("fullName", name).put("gender", gender ?: JSONObject.NULL).put("age", age ?: JSONObject.NULL)
    }
    companion object {
        /**
         * Age must be a whole JSON number in 0..120: missing or null gives null, while 121, 30.5
         * or the string "30" throw. Gender that is missing, empty or reads as "null" becomes null.
         * The result then goes through payload(), so an unknown gender or an overlong name fails
         * here too. The returned name stays untrimmed.
         */
        fun parse(json: JSONObject): ReaderDetails {
            val age = if (json.isNull("age") || !json.has("age")) null else json.get("age").let { raw -> if (raw is Int || raw is Long) raw.toLong().takeIf { it in 0L..120L }?.toInt() ?: throw IllegalArgumentException("Некорректный возраст в ответе сервера") else throw IllegalArgumentException("Некорректный возраст в ответе сервера") }
            return ReaderDetails(json.optString("fullName", ""), json.optString("gender").takeIf { it != "null" && it.isNotEmpty() }, age).also { it.payload() }
        }
    }
}

@Composable
fun ReaderDetailsDialog(
    initial: ReaderDetails,
    busy: Boolean,
    message: String,
    onSave: (ReaderDetails) -> Unit,
    onClose: () -> Unit,
) {
    // Seeded from initial only on first composition; remember has no key, so a new initial is
    // ignored while the dialog stays shown.
    var fullName by remember { mutableStateOf(initial.fullName) }
    var gender by remember { mutableStateOf(initial.gender) }
    var ageText by remember { mutableStateOf(initial.age?.toString().orEmpty()) }
    var error by remember { mutableStateOf("") }

    // Tapping outside or pressing back does nothing while busy.
    AlertDialog(
        onDismissRequest = {
            if (!busy) {
                onClose()
            }
        },
        title = { Text("Расскажите о себе") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Всё необязательно. Можно оставить поля пустыми или очистить заполненные.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = fullName,
                    onValueChange = { fullName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("ФИО") },
                    singleLine = true,
                )
                Text("Пол", style = MaterialTheme.typography.titleSmall)
                listOf(
                    null to "Не указывать",
                    "male" to "Мужской",
                    "female" to "Женский",
                ).forEach { (value, label) ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The radio and its label set the same value, so either can be tapped.
                        RadioButton(
                            selected = gender == value,
                            onClick = { gender = value },
                            enabled = !busy,
                        )
                        TextButton(
                            onClick = { gender = value },
                            enabled = !busy,
                        ) {
                            Text(label)
                        }
                    }
                }
                OutlinedTextField(
                    value = ageText,
                    onValueChange = { ageText = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Возраст, лет") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                    singleLine = true,
                )
                Text(
                    text = "Укажите возраст на данный момент. Его можно исправить позже.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (error.isNotEmpty()) {
                    Text(text = error, color = MaterialTheme.colorScheme.error)
                }
                if (message.isNotEmpty()) {
                    Text(text = message, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    runCatching {
                        // Blank text saves as null; other text must parse as Int, else
                        // checkNotNull throws and its message is shown, e.g. for "abc" or "12.5".
                        val age = if (ageText.isBlank()) {
                            null
                        } else {
                            checkNotNull(ageText.toIntOrNull()) { "Укажите возраст целым числом" }
                        }
                        val details = ReaderDetails(fullName, gender, age)
                        // Called only for its checks: "150" parses but fails 0..120 here, so
                        // onSave is not reached.
                        details.payload()
                        error = ""
                        // Receives the untrimmed name; an exception from onSave is also caught and
                        // shown as the error.
                        onSave(details)
                    }.onFailure { error = it.message.orEmpty() }
                },
                enabled = !busy,
            ) {
                Text(if (busy) "Сохраняем…" else "Сохранить")
            }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("Отмена") } },
    )
}
