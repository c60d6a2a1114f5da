/*
 * An API error code, with one subclass per known code. toString gives the class name, e.g.
 * "CouponNotFoundError".
 */
package com.bratanor.hyperinutils.data.response

open class ApiErrorEntity(val code: String?) {
    override fun toString() = javaClass.simpleName
}

class CouponNotFoundError : ApiErrorEntity("not_found")
class CouponNotActiveError : ApiErrorEntity("not_active")
class CouponMaxUseReachedError : ApiErrorEntity("max_use_reached")
class CouponMaxUserUseReachedError : ApiErrorEntity("max_user_use_reached")
