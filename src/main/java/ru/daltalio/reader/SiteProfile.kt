/*
 * Account profile holding email and name, with optional password, providers and id.
 */
package ru.daltalio.reader

data class SiteProfile(
    val email: String,
    val name: String,
    val passwordAvailable: Boolean = true,
    val providers: List<String> = emptyList(),
    val accountId: String = ""
)
