/*
 * Callback contract to check, listen to, download and install updates; results arrive as Result.
 */
package ru.daltalio.reader

interface AppUpdateGateway {
    fun check(done: (Result<AppUpdateSnapshot>) -> Unit)
    fun listen(listener: (AppUpdateSnapshot) -> Unit)
    fun download(done: (Result<Boolean>) -> Unit)
    fun install(done: (Result<Unit>) -> Unit)
    fun close()
}
