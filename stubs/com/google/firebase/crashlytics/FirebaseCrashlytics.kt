// Stand-in for Firebase Crashlytics, which is not served: it logs what it is given.
package com.google.firebase.crashlytics

object FirebaseCrashlytics {
    fun getInstance() = this

    /**
     * Only writes to the log, unlike Crashlytics, which queues a report to send.
     */
    fun recordException(throwable: Throwable) = android.util.Log.e("FirebaseCrashlytics", "recorded", throwable)
}
