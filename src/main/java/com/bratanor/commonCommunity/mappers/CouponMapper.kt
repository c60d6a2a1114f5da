package com.bratanor.commonCommunity.mappers

import com.bratanor.hyperinutils.models.CouponDto
import com.bratanor.hyperinutils.models.CouponEntity

class CouponMapper {
    fun map(dto: CouponDto) = CouponEntity(dto.id, dto.title, dto.storeId, dto.redeemable)
}
