package com.bratanor.user.repositories

import android.content.Context
import com.bratanor.user.model.User

class UserRepository(private val context: Context) {
    // The app's sign-in leaves the user here.
    fun getUser(callback: (User) -> Unit) {
        val preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        callback(User(preferences.getString("communityId", null), preferences.getString("userToken", null)))
    }
}
