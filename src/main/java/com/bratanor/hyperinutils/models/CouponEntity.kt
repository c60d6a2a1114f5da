package com.bratanor.hyperinutils.models

import androidx.room.*

@Entity(tableName = "coupons")
data class CouponEntity(@PrimaryKey val id: Long, val title: String, val storeId: Long?, val redeemable: Boolean)
