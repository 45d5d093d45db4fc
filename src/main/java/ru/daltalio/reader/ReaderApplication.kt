package ru.daltalio.reader

import android.app.Application

class ReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This call is outside runCatching, so its failure still aborts startup.
        ReaderPushRuntime.initialize(this)
        // Failures while scheduling the reading reminder are ignored.
        runCatching { ReadingReminderScheduler.schedule(this) }
    }
}
