/*
 * One coupon as parsed from the server's JSON; storeId may be null.
 */
package com.bratanor.hyperinutils.models

data class CouponDto(val id: Long, val title: String, val storeId: Long?, val redeemable: Boolean)
