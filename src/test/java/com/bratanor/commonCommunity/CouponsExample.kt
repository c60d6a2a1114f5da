/*
 * Prints the redeemable coupons, then the outcome of redeeming each one. Coupon 2 has maxUses 0,
 * so it is refused.
 */
package com.bratanor.commonCommunity

import couponsserver.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class CouponsExample {
    @Test
    fun run() = with(signIn(CouponsServer(0).apply { coupons += listOf(Coupon(1, "Coffee", 7, "c"), Coupon(2, "Cake", null, "c", maxUses = 0)) }.url)) {
        println(getRedeemableCoupons(::println).await { it.any() })
        listOf("1", "2").forEach { redeemCoupon(it, "c", "u", ::println, ::println) }
        // The fixed wait lets both redeem callbacks print before the test ends.
        waitFor(500) { false }
    }
}
