// Stand-in for Firebase Crashlytics, which is not served: it logs what it is given with android.util.Log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics {
    fun recordException(throwable: Throwable) = Log.e("FirebaseCrashlytics", "recorded", throwable)

    companion object {
        fun getInstance() = FirebaseCrashlytics()
    }
}
