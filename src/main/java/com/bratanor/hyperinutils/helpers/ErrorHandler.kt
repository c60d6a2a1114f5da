/*
 * Turns a failed Volley request into an ApiErrorEntity, using the code field of the JSON error
 * body.
 */
package com.bratanor.hyperinutils.helpers

import com.android.volley.VolleyError
import com.bratanor.hyperinutils.data.response.*
import com.google.gson.Gson

object ErrorHandler {
    fun toUserApiError(error: VolleyError): ApiErrorEntity {
        // A missing network response or a body that is not JSON leaves code null. A null or
        // unknown code falls through to a plain ApiErrorEntity.
        val code = runCatching { Gson().fromJson(String(error.networkResponse.data), ApiErrorEntity::class.java).code }.getOrNull()
        return listOf(CouponNotFoundError(), CouponNotActiveError(), CouponMaxUseReachedError(), CouponMaxUserUseReachedError())
            .find { it.code == code } ?: ApiErrorEntity(code)
    }
}
