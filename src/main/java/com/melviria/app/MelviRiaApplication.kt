package com.melviria.app

import android.app.Application
import android.util.Log

/**
 * Application class — sets up crash logging.
 */
class MelviRiaApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Captured before replacing it so every crash is still handed on to the previous handler
        // after logging.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = Log.getStackTraceString(throwable)
                val msg = "CRASH in ${thread.name}:\n${throwable.javaClass.name}: ${throwable.message}\n$trace"
                Log.e("MelviRia", msg)

                // Write crash log to shared prefs, synchronously: the process dies right after
                getSharedPreferences("crash_log", MODE_PRIVATE).edit()
                    .putString("last_crash", msg)
                    .putLong("crash_time", System.currentTimeMillis())
                    .commit()
            } catch (_: Throwable) {
                // can't even log — just pass through
            }
            // Runs after the catch, so the previous handler is reached even when logging or prefs
            // writing fails.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
