// Stand-in for the RuStore SDK's task type (the SDK is not served here): a result that is already
// known when the task is made, handed to the listeners as they are added.
package ru.rustore.sdk.core.tasks

class Task<T> private constructor(private val value: T?, private val error: Throwable?) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener(value as T)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        if (error != null) listener(error)
        return this
    }

    companion object {
        fun <T> success(value: T) = Task(value, null)
        fun <T> failure(error: Throwable) = Task<T>(null, error)
    }
}
