/*
 * Copies the four coupon fields from the network form into the database row.
 */
package com.bratanor.commonCommunity.mappers

import com.bratanor.hyperinutils.models.*

class CouponMapper {
    fun map(dto: CouponDto) = CouponEntity(dto.id, dto.title, dto.storeId, dto.redeemable)
}
