/*
 * The signed-in user's community id and token, either of which may be null.
 */
package com.bratanor.user.model

data class User(val communityId: String?, val userToken: String?)
