package com.bratanor.user.repositories

import android.content.Context
import com.bratanor.user.model.User

class UserRepository(private val context: Context) {
    // The app's sign-in leaves the user in these preferences.
    fun getUser(callback: (User) -> Unit) = context.getSharedPreferences("user", 0).run {
        callback(User(getString("communityId", null), getString("userToken", null)))
    }
}
