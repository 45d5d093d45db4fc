/*
 * Runs the screen for saving the personal library to a password-protected backup file and
 * restoring it from one. Local remembered states hold the dialog mode, the password fields and the
 * pending export and restore byte buffers, and they are handed as MutableState objects to
 * top-level task functions that run in the screen's coroutine scope. Export goes from the password
 * dialog to the file picker. Restore goes from the file picker to either the password dialog or
 * straight to a confirmation built from a PreparedLibraryBackup. prepare sorts legacy copies from
 * current ones, and readableError decides which exception messages reach the user.
 */
package ru.daltalio.reader

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.text.Charsets
import kotlin.text.startsWith
import kotlin.text.take

@Composable
fun LibraryBackupPanel(repo: BookRepository,store:ReadingStore,personal:PersonalLibraryStore,stats:ReadingStats,onChanged:() -> Unit,notebook:NotebookStore?=null,onBusyChanged:(Boolean)->Unit={}){
  val context=LocalContext.current
  val scope=rememberCoroutineScope()
  // backup is null whenever notebook is null, and both action buttons stay disabled in that case.
  // Keying remember on the five stores builds a new FullLibraryBackup when any of them changes.
  val backup=remember(repo,store,personal,stats,notebook) { notebook?.let { FullLibraryBackup(context,repo,store,personal,it,stats) } }
  val busyState=remember{mutableStateOf(false)}
  var busy by busyState
  val messageState=remember{mutableStateOf("")}
  var message by messageState
  val dialogState=remember{mutableStateOf<String?>(null)}
  var dialog by dialogState
  val passwordState=remember{mutableStateOf("")}
  var password by passwordState
  val confirmState=remember{mutableStateOf("")}
  var confirm by confirmState
  val revealState=remember{mutableStateOf(false)}
  var reveal by revealState
  val formErrorState=remember{mutableStateOf("")}
  var formError by formErrorState
  val exportState=remember{mutableStateOf<ByteArray?>(null)}
  var exportBytes by exportState
  val restoreState=remember{mutableStateOf<ByteArray?>(null)}
  var restoreBytes by restoreState
  val preparedState=remember{mutableStateOf<PreparedLibraryBackup?>(null)}
  var prepared by preparedState
  // Updates the local flag and tells the caller, so a parent can react to the busy state as well.
  fun setBusy(value:Boolean){ busy=value; onBusyChanged(value) }
  fun clear()=clearPassword(passwordState,confirmState,revealState,formErrorState)
  fun close()=closeDialog(dialogState,passwordState,confirmState,revealState,formErrorState,restoreState)
  // Back is intercepted only while busy; the press is swallowed and replaced by a wait message.
  BackHandler(enabled=busy){ message="Дождитесь завершения операции с копией" }
  // The picked file is created with an octet-stream MIME type. The pending buffer is taken and the
  // state set to null before branching, so one buffer is used at most once.
  val exportLauncher=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")){ uri->
    val data=exportBytes; exportBytes=null
    // exportBytes lives in plain remember, so it is null in the callback if that state was lost
    // while the picker was open. That case gets the "interrupted" message.
    if(uri==null){ data?.fill(0); message="Сохранение отменено" }
    else if(data==null) message="Создание копии было прервано. Нажмите «Сохранить копию» ещё раз."
    else scope.launch{ exportLibraryBackup(data,onBusyChanged,busyState,context,uri,messageState) }
  }
  // An encrypted file opens the password dialog; a plain v1 JSON copy goes straight to the
  // confirmation. Any previous buffer is zeroed before it is replaced.
  val restoreLauncher=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){ uri-> if(uri!=null&&backup!=null){ restoreBytes?.fill(0); restoreBytes=null; prepared=null
    // Each pick starts from an empty restore buffer and no pending preview. The task receives the
    // state objects and decides which dialog opens.
    scope.launch{ restoreBackupTask(busyState,onBusyChanged,context,uri,restoreState,passwordState,confirmState,revealState,formErrorState,dialogState,backup,preparedState,messageState) }
  } }
  // Leaving the composition always reports not-busy, so the caller is not left blocked if the
  // screen goes away mid-operation.
  DisposableEffect(Unit){ onDispose{ onBusyChanged(false) } }
  // Keyed on Unit, so it runs once per entry into composition; its dispose handle is built from
  // the two buffer states.
  DisposableEffect(Unit){ BackupBytesDisposable(exportState,restoreState) }
  // Keeps the password dialog out of screenshots; the flag is cleared only if it was not set before
  DisposableEffect(dialog){
    // A context that is not an Activity gives a null window, and then the flag is never touched.
    val window=(context as? Activity)?.window
    // For flags with the FLAG_SECURE bit clear, the masked value is 0 and previous is true. With a
    // null window the comparison is null==0, which is false.
    val previous=window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_SECURE)==0
    if(dialog!=null) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    onDispose{ if(window!=null&&previous) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
  }
  Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(12.dp)){
    Text("Резервная копия библиотеки",style=MaterialTheme.typography.titleLarge)
    Text("Сохраните личные записи в защищённый файл: списки, места чтения, закладки, цитаты и заметки, локальные прохождения с выборами и статистику.")
    Text("Книги нужно скачать заново. Пароли аккаунта и вход на сайт в копию не входят. Автоматической синхронизации пока нет.",style=MaterialTheme.typography.bodySmall)
    // Disabled while an export buffer is still pending, so a second export cannot start before the
    // picker returns.
    Button(onClick={ clear(); dialog="export" },modifier=Modifier.fillMaxWidth().heightIn(min=48.dp),enabled=!busy&&backup!=null&&exportBytes==null) { Text("Сохранить копию") }
    // Any type is accepted because copies are written as generic binary and may carry any
    // extension.
    OutlinedButton(onClick={ restoreLauncher.launch(arrayOf("*/*")) },modifier=Modifier.fillMaxWidth().heightIn(min=48.dp),enabled=!busy&&backup!=null) { Text("Открыть резервную копию") }
    if(backup==null) Text("Откройте резервную копию из профиля вашей библиотеки.")
    if(busy){ LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Проверяем и защищаем записи…",style=MaterialTheme.typography.bodySmall) }
    if(message.isNotBlank()) Text(message,style=MaterialTheme.typography.bodyMedium)
  }
  // Only "export" gets the new-password form; any other non-null mode is treated as opening a
  // protected copy. Dismissal is ignored while busy.
  dialog?.let{ mode-> AlertDialog(onDismissRequest={ if(!busy) close()},title={Text(if(mode=="export") "Пароль резервной копии" else "Открыть защищённую копию")},text={
    Column(Modifier.heightIn(max=400.dp).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
      Text(if(mode=="export") "Придумайте пароль от 8 символов. Без него копию восстановить нельзя. Это отдельный пароль, он не меняет вход на сайт." else "Введите пароль, который вы задали при сохранении этой копии.")
      // Input is cut to 256 characters, and any edit clears the previous form error.
      OutlinedTextField(password,{value-> password=value.take(256); formError=""},enabled=!busy,label={Text("Пароль")},visualTransformation=if(reveal) VisualTransformation.None else PasswordVisualTransformation(),keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password),trailingIcon={TextButton(onClick={reveal=!reveal}){Text(if(reveal)"Скрыть" else "Показать")}},singleLine=true)
      // The confirmation field exists only for export, so the mismatch check never fires on
      // restore.
      if(mode=="export") OutlinedTextField(confirm,{value-> confirm=value.take(256); formError=""},enabled=!busy,label={Text("Повторите пароль")},visualTransformation=PasswordVisualTransformation(),keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password),singleLine=true)
      if(formError.isNotBlank()) Text(formError,color=MaterialTheme.colorScheme.error)
      if(busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
  },confirmButton={TextButton(onClick={
    if(mode=="export"&&password.length<8) formError="Нужно не меньше 8 символов" else if(mode=="export"&&password!=confirm) formError="Пароли не совпадают" else if(password.isEmpty()) formError="Введите пароль копии" else{
      // The password is copied into a CharArray that runLibraryBackup zeroes on every exit. On
      // failure the dialog stays open with formError set.
      val chars=password.toCharArray()
      // Set before the launch, so the buttons disable on this same click rather than after the
      // coroutine starts.
      setBusy(true)
      // backup cannot be null here: the export button needs it, and the restore launcher starts
      // its task only when it is present.
      scope.launch{ runLibraryBackup(mode=="export",exportLauncher,chars,backup!!,exportState,dialogState,passwordState,confirmState,revealState,formErrorState,restoreState,preparedState,onBusyChanged,busyState) }
    }
  },enabled=!busy){Text(if(mode=="export") "Выбрать файл" else "Открыть")}},dismissButton={TextButton(onClick=::close,enabled=!busy){Text("Отмена")}})
  }
  // Success and failure both close the confirmation and leave the result in the message.
  prepared?.let{ preview->
    AlertDialog(onDismissRequest={if(!busy) prepared=null},title={Text("Восстановить эту копию?")},text={Column(Modifier.heightIn(max=400.dp).verticalScroll(rememberScrollState())){Text(preview.summary);Spacer(Modifier.height(12.dp));Text("Более старое место не заменит новое. Повторное восстановление не создаёт дубли записей и времени чтения.")}},confirmButton={
      TextButton(onClick={
        setBusy(true)
        scope.launch{ restoreLibraryBackup(backup,preview,onChanged,onBusyChanged,busyState,messageState,preparedState) }
      },enabled=!busy){Text("Восстановить")}
    },dismissButton={TextButton(onClick={prepared=null},enabled=!busy){Text("Отмена")}})
  }
}

// Rejects files whose format field is not "daltalio-library". Version 1 goes through
// LegacyBackupAdapter with a fixed summary. Any other version is previewed by FullLibraryBackup.
internal fun prepare(backup:FullLibraryBackup?,text:String):PreparedLibraryBackup{
  // Runs before any parsing, so the guard sees the raw text.
  BackupJsonGuard.check(text)
  // Malformed JSON throws here, and readableError later maps that to its fallback message.
  val root=JSONObject(text)
  // optString gives an empty string when format is missing, so such files are rejected too.
  if(root.optString("format")!="daltalio-library") throw IllegalArgumentException("Это не копия МИРвКНИГЕ")
  // optInt gives 0 for a missing or non-numeric version, so those files go to the preview path,
  // not the legacy one.
  if(root.optInt("version")==1){
    // Counted in UTF-8 bytes. For example, 1,000,000 Cyrillic letters take 2,000,000 bytes and
    // pass, while one more letter fails with a message that readableError does not pass through.
    require(text.toByteArray(Charsets.UTF_8).size<=2_000_000)
    // The final true marks the prepared copy as legacy, and the summary is fixed text instead of a
    // preview.
    return PreparedLibraryBackup(LegacyBackupAdapter.convert(text,requireNotNull(backup)),"Это старая копия: списки, места чтения оригиналов и закладки. Заметок и альтернативных прохождений в старом формате нет. Статистика сохранена только отчётом.",true)
  }
  // A null backup fails here with IllegalArgumentException.
  val preview=requireNotNull(backup).preview(text)
  return PreparedLibraryBackup(text,preview,false)
}
/**
 * Passes a message to the user only when it looks written for the user; otherwise it returns
 * fallback.
 */
internal fun readableError(error:Throwable,fallback:String):String{
  val text=error.message.orEmpty()
  // Wrong-password messages from IllegalArgumentException are always shown as they are.
  if(error is IllegalArgumentException && text.startsWith("Неверный пароль")) return text
  // For example, IllegalStateException with a message starting "Ошибка…" is shown. "Failed
  // requirement." starts with a Latin letter and gives fallback. A null message becomes "", has
  // length 0 and gives fallback. Control characters other than newline, or any mention of SQLite,
  // also give fallback.
  return if((error is IllegalArgumentException||error is IllegalStateException)&&text.length in 1..400&&text.first().isUpperCase()&&text.all{it>=' '||it=='\n'}&&text.first() in 'А'..'Я'&&!text.contains("SQLite")) text else fallback
}

/**
 * Extension form of readableError for call sites that hold the throwable.
 */
@JvmName("readableErrorOf") internal fun Throwable.readableError(fallback:String)=readableError(this,fallback)

// Sets the panel's busy state and reports it to the caller.
@JvmName("markBusyOf") internal fun ((Boolean)->Unit).markBusy(busy:MutableState<Boolean>,value:Boolean){ busy.value=value; this(value) }
/**
 * Plain-call form of the markBusy extension for callers that pass the callback as an argument.
 */
internal fun markBusy(setBusy:(Boolean)->Unit,busy:MutableState<Boolean>,value:Boolean)=setBusy.markBusy(busy,value)

/**
 * Also hides the revealed password and clears the form error, so the next dialog opens blank.
 */
internal fun clearPassword(password:MutableState<String>,confirmation:MutableState<String>,visible:MutableState<Boolean>,passwordError:MutableState<String>){ password.value=""; confirmation.value=""; visible.value=false; passwordError.value="" }
/**
 * The incoming restore buffer is zeroed before its reference is dropped, so closing the dialog
 * never leaves the file bytes in memory through this state.
 */
internal fun closeDialog(dialog:MutableState<String?>,password:MutableState<String>,confirmation:MutableState<String>,visible:MutableState<Boolean>,passwordError:MutableState<String>,incoming:MutableState<ByteArray?>){ dialog.value=null; clearPassword(password,confirmation,visible,passwordError); incoming.value?.fill(0); incoming.value=null }
