/*
 * Update state: phase plus version code, name and nullable progress.
 */
package ru.daltalio.reader

data class AppUpdateSnapshot(val phase: UpdatePhase, val versionCode: Long = 0, val versionName: String = "", val progress: Float? = null)
