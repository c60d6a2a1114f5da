/*
 * Sends the coupon HTTP requests through one Volley queue. Each public method builds a path and
 * hands it to send, which adds a StringRequest carrying the user token as the Authorization
 * header. List and single-coupon answers pass through parsing, which wraps the caller's listener
 * so Gson turns the body string into Coupons or CouponDto first. Open and redeem pass the raw body
 * string straight to the caller.
 */
package com.bratanor.commonCommunity.data

import android.content.Context
import com.android.volley.Request.Method.*
import com.android.volley.Response.*
import com.android.volley.toolbox.*
import com.bratanor.commonCommunity.models.Coupons
import com.bratanor.hyperinutils.models.CouponDto
import com.google.gson.Gson

class CouponsWebservice(context: Context) {
    /**
     * One queue per instance, built from the given context; every request of this instance goes
     * through it.
     */
    private val requestQueue = Volley.newRequestQueue(context)

    fun getCouponsData(communityId: String, userToken: String, listener: Listener<Coupons>, errorListener: ErrorListener) =
        send(GET, "communities/$communityId/coupons", userToken, parsing(listener), errorListener)

    /**
     * The error listener is null, so a failed request gives the caller no callback at all.
     */
    fun getCouponData(couponId: String, communityId: String, userToken: String, listener: Listener<CouponDto>) =
        send(GET, "communities/$communityId/coupons/$couponId", userToken, parsing(listener), null)

    /**
     * No token is sent here, so the Authorization header carries an empty string.
     */
    fun getTeaserCouponsData(success: Listener<Coupons>, errorListener: ErrorListener) =
        send(GET, "coupons/teasers", "", parsing(success), errorListener)

    fun openCouponData(couponId: String, communityId: String, userToken: String, success: Listener<String>, errorListener: ErrorListener) =
        send(POST, "communities/$communityId/coupons/$couponId/open", userToken, success, errorListener)

    fun redeemCouponData(couponId: String, communityId: String, userToken: String, successListener: Listener<String>, errorListener: ErrorListener) =
        send(POST, "communities/$communityId/coupons/$couponId/redeem", userToken, successListener, errorListener)

    /**
     * Reified T lets Gson get the target class at the call site. A new Gson is built for every
     * response.
     */
    private inline fun <reified T> parsing(listener: Listener<T>) = Listener<String> { listener.onResponse(Gson().fromJson(it, T::class.java)) }

    private fun send(method: Int, path: String, userToken: String, listener: Listener<String>, errorListener: ErrorListener?) =
        requestQueue.add(object : StringRequest(method, System.getProperty("coupons.url", "http://localhost:8080/") + path, listener, errorListener) {
            override fun getHeaders() = mapOf("Authorization" to userToken)
        })
}
