/*
 * Shape of a list answer: a JSON object holding a coupons array.
 */
package com.bratanor.commonCommunity.models

import com.bratanor.hyperinutils.models.CouponDto

data class Coupons(val coupons: List<CouponDto>)
