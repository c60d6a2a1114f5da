/*
 * Reads the stored user and hands it to a callback.
 */
package com.bratanor.user.repositories

import android.content.Context
import com.bratanor.user.model.User

class UserRepository(private val context: Context) {
    // Where the app's sign-in leaves the user.
    fun getUser(callback: (User) -> Unit) = context.getSharedPreferences("user", Context.MODE_PRIVATE).run {
        // Reads from the private preferences file "user", where a missing key gives null. The
        // callback runs at once, on the calling thread.
        callback(User(getString("communityId", null), getString("userToken", null)))
    }
}
