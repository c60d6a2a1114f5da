/*
 * Robolectric tests that drive CouponRepository against an in-process CouponsServer. signIn sets
 * the server URL and writes the user into the "user" preferences. The tests then poll LiveData
 * with await, idling the main looper so that posted callbacks and observers run. answers collects
 * every callback result in order, so one string comparison checks both content and sequence.
 */
package com.bratanor.commonCommunity

import androidx.lifecycle.LiveData
import com.bratanor.commonCommunity.repositories.CouponRepository
import couponsserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

fun waitFor(millis: Long = 9000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    // On timeout this returns silently, and the caller's assertion then fails on the last value.
    // Idling the main looper lets main-thread deliveries run while the test thread waits.
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20).also { ShadowLooper.idleMainLooper() }
}

/**
 * The empty observer makes the LiveData active so its source starts producing values; without it,
 * value stays null. Returns the last value even if until never held.
 */
fun <T> LiveData<T>.await(until: (T) -> Boolean) = observeForever {}.let { waitFor { value?.let(until) == true }; value }

fun signIn(url: String, communityId: String? = "c") = CouponRepository.getInstance(RuntimeEnvironment.getApplication()).apply {
    System.setProperty("coupons.url", url)
    // commit writes synchronously, so the user is stored before the next call reads it.
    applicationContext.getSharedPreferences("user", 0).edit().putString("communityId", communityId).putString("userToken", "u").commit()
}

@RunWith(RobolectricTestRunner::class)
class CouponRepositoryTest {
    /**
     * Only coupons 1 and 2 are redeemable, since coupon 3 is inactive. Coupons 1 and 3 belong to
     * store 7. Coupon 2 has no store and allows one use per user.
     */
    val server = CouponsServer(0).apply { coupons += listOf(Coupon(1, "Tea", 7, "c"), Coupon(2, "Cake", null, "c", maxUsesPerUser = 1), Coupon(3, "Off", 7, "c", false)) }
    val repository = signIn(server.url).apply { removeAllCoupons(); updateLastCouponFetched() }
    val answers = mutableListOf<Any>()
    val answer: (Any) -> Unit = { answers += it }

    /**
     * Waits for exactly size items. On timeout it asserts against the last size, or null.
     */
    fun <T> LiveData<List<T>>.size(size: Int) = assertEquals(size, await { it.size == size }?.size)
    fun redeemable(size: Int) = repository.getRedeemableCoupons(answer).size(size)
    /**
     * The condition never holds, so this always waits 300 ms while idling the looper, letting
     * pending requests finish.
     */
    fun settle() = waitFor(300) { false }

    @After
    fun stop() = settle().also { server.stop() }

    @Test
    fun refreshStoresAUsersListsWholeOnceInFifteenMinutes() = with(repository) {
        signIn(server.url, null).refreshCoupons(answer)
        // A refresh with a null community must not leave the token text in the log.
        assertFalse("Token: u" in "${ShadowLog.getLogs()}")
        signIn(server.url)
        redeemable(2)
        getRedeemableCouponsWithStores(answer).size(1)
        getStoreSpecificCoupons(7, answer).size(2)
        assertEquals("Cake", getCoupon(2).await { true }?.title)
        // Adds ids 10 to 1509, 1500 coupons, so together with coupons 1 and 2 there are 1502
        // redeemable.
        server.coupons += (10L..1509).map { Coupon(it, "", null, "c") }
        refreshCoupons(answer)
        settle()
        // Only the setup fetch reached the server, so the refreshCoupons call above sent nothing.
        assertEquals(1, server.requests)
        updateLastCouponFetched()
        redeemable(1502)
        server.coupons.clear()
        updateLastCouponFetched()
        // Once the server lists nothing, a fetch empties the stored table.
        redeemable(0)
    }

    @Test
    fun teaserAndOpenFreeTheNextRequest() = with(repository) {
        getTeaserCoupons({ answer(it.map { c -> c.title }.sorted()) }, answer)
        waitFor { answers.any() }
        openCoupon("1", "c", "u", answer)
        settle()
        redeemable(2)
        // The teaser callback got the sorted titles of the active coupons. The server counted one
        // open, and the open's callback added nothing to answers.
        assertEquals("[[Cake, Tea]] 1", "$answers ${server.coupons[0].opens}")
    }

    @Test
    fun redeemGivesTheCodeOrSaysWhetherTheCouponIsInvalidAndRemoveAllClears() = with(repository) {
        redeemable(2)
        redeemCoupon("2", "c", "u", answer, answer)
        // After a successful redeem, stored coupon 2 is no longer redeemable.
        redeemable(1)
        redeemCoupon("2", "c", "u", answer, answer)
        waitFor { answers.size > 1 }
        signIn("http://localhost:1/").redeemCoupon("1", "c", "u", answer, answer)
        waitFor { answers.size > 2 }
        // Expects "2-1" for coupon 2's first use, then the per-user limit error paired with true,
        // then a plain ApiErrorEntity paired with false when nothing listens on port 1.
        assertEquals("[2-1, (CouponMaxUserUseReachedError, true), (ApiErrorEntity, false)]", "$answers")
        removeAllCoupons()
        redeemable(0)
    }
}
