/*
 * Returns up to two coupons in random order, or fewer if the list is shorter.
 */
package com.bratanor.commonCommunity.helper

import com.bratanor.hyperinutils.models.CouponEntity

class CouponsHelper {
    fun getTwoRandomCoupons(coupons: List<CouponEntity>) = coupons.shuffled().take(2)
}
