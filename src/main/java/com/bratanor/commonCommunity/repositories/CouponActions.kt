/*
 * Each class runs one CouponDao write when it is invoked like a function, using the DAO and values
 * it was built with.
 */
package com.bratanor.commonCommunity.repositories

import com.bratanor.commonCommunity.db.CouponDao
import com.bratanor.hyperinutils.models.CouponEntity

/**
 * invoke passes only chunkedCoupons to replaceAll, which wipes the table before inserting.
 */
class UpdateAllCouponsAction(val couponDao: CouponDao, val chunkedCoupons: List<List<CouponEntity>>, val coupons: List<CouponEntity>) {
    operator fun invoke() = couponDao.replaceAll(chunkedCoupons)
}

class UpdateCouponAction(val couponDao: CouponDao, val coupon: CouponEntity) {
    operator fun invoke() = couponDao.insert(listOf(coupon))
}

/**
 * An id with no row deletes nothing.
 */
class RemoveInvalidCouponAction(val couponDao: CouponDao, val couponId: Long) {
    operator fun invoke() = couponDao.delete(couponId)
}

/**
 * Keeps the row and only clears redeemable, unlike RemoveInvalidCouponAction.
 */
class UpdateCouponAfterRedeemAction(val couponDao: CouponDao, val couponId: Long) {
    operator fun invoke() = couponDao.markRedeemed(couponId)
}
