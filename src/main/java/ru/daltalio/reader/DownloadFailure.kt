/*
 * Maps a download error to a user-facing message by scanning the throwable and its causes for
 * known failure types.
 */
package ru.daltalio.reader

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal fun downloadFailureMessage(error: Throwable): String {
    // The chain holds at most 8 links, the error plus up to seven causes, which also ends a cyclic
    // cause chain.
    val chain = generateSequence(error) { it.cause }.take(8).toList()
    // Branch order matters because SSLException and the socket errors are IOException subtypes and
    // must be tested first. For example, an IOException caused by an SSLException yields the
    // secure-connection text.
    return when {
        chain.any { it is SSLException } -> "Не удалось установить защищённое соединение. Повторите загрузку позже."
        chain.any { it is UnknownHostException || it is ConnectException || it is SocketException } ->
            "Нет подключения к сайту. Проверьте интернет и повторите загрузку. Сохранённые фрагменты остаются доступны."
        chain.any { it is SocketTimeoutException } ->
            "Сайт не ответил вовремя. Проверьте подключение и повторите загрузку."
        chain.any { "enospc" in (it.message ?: "").lowercase() || "no space left" in (it.message ?: "").lowercase() } ->
            "На телефоне не хватает свободного места. Освободите место и повторите загрузку."
        chain.any { it is IOException } ->
            "Загрузка прервалась. Проверьте подключение и свободное место, затем повторите попытку."
        else -> "Не удалось загрузить книгу. Попробуйте ещё раз позже. Сохранённые фрагменты остаются доступны."
    }
}
