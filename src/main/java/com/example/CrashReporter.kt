package com.example

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/** Saves the report of an uncaught crash, to be shown on the next start. */
object CrashReporter {
    private const val FILE = "crash_report.txt"

    /** Becomes the uncaught-exception handler, ahead of the one in place (an earlier install is replaced). */
    fun install(context: Context) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        val previous = if (current is Saver) current.previous else current
        Thread.setDefaultUncaughtExceptionHandler(Saver(context.applicationContext, previous))
    }

    /** The saved report, or null when there is none. */
    fun pending(context: Context): String? =
        File(context.filesDir, FILE).takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }

    fun clear(context: Context) {
        File(context.filesDir, FILE).delete()
    }

    private class Saver(private val app: Context, val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            try {
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
                File(app.filesDir, FILE).writeText(
                    "${Date()}\nAndroid ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\nThread: ${thread.name}\n\n$trace"
                )
            } catch (_: Exception) {
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
