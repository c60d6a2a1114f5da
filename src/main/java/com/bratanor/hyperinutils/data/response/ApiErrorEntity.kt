package com.bratanor.hyperinutils.data.response

open class ApiErrorEntity(val code: String?) {
    override fun toString() = javaClass.simpleName
}

class CouponNotFoundError : ApiErrorEntity("coupon_not_found")
class CouponNotActiveError : ApiErrorEntity("coupon_not_active")
class CouponMaxUseReachedError : ApiErrorEntity("coupon_max_use_reached")
class CouponMaxUserUseReachedError : ApiErrorEntity("coupon_max_user_use_reached")
