/*
 * Records one earlier block's key, scene, action, optional choice and received timestamp.
 */
package ru.daltalio.reader

data class OnlineHistoryEntry(
    val key: String,
    val scene: String,
    val action: String,
    val choice: String?,
    val received: Long
)
