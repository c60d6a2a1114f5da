package com.bratanor.commonCommunity

import androidx.lifecycle.LiveData
import com.bratanor.commonCommunity.db.CouponRoomDatabase
import com.bratanor.commonCommunity.repositories.CouponRepository
import com.bratanor.hyperinutils.data.response.ApiErrorEntity
import couponsserver.CouponsServer
import couponsserver.CouponsServer.Coupon
import java.util.Date
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper

fun waitFor(millis: Long = 9000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20).also { idleMainLooper() }
}

fun <T> LiveData<T>.await(until: (T) -> Boolean): T? {
    var value: T? = null
    observeForever { value = it }
    waitFor { value?.let(until) == true }
    return value
}

/** Leaves the user in SharedPreferences as the app's sign-in does, with the coupons server at [url]. */
fun signIn(url: String, communityId: String?) = CouponRepository.getInstance(RuntimeEnvironment.getApplication()).apply {
    System.setProperty("coupons.url", url)
    applicationContext.getSharedPreferences("user", 0).edit().putString("communityId", communityId).putString("userToken", "u").commit()
}

@RunWith(RobolectricTestRunner::class)
class CouponRepositoryTest {
    val server = CouponsServer(0).apply {
        coupons += listOf(Coupon(1, "Tea", 7, "c"), Coupon(2, "Cake", null, "c", maxUsesPerUser = 1), Coupon(3, "Off", 7, "c", false))
    }
    val repository = signIn(server.url, "c").apply {
        Thread { CouponRoomDatabase.getInstance(applicationContext).clearAllTables() }.apply { start() }.join()
        updateLastCouponFetched()
    }
    val noError: (ApiErrorEntity) -> Unit = { throw AssertionError(it) }
    val answers = mutableListOf<Any>()
    val answer: (Any) -> Unit = { answers += it }
    val closed = "http://localhost:1/"

    fun <T> LiveData<List<T>>.size(size: Int) = assertEquals(size, await { it.size == size }?.size)
    fun redeemable(size: Int) = repository.getRedeemableCoupons(noError).size(size)
    fun settle() = waitFor(300) { false }

    @After
    fun stop() = settle().also { server.stop() }

    @Test
    fun refreshFillsTheListsForAUserOnceInFifteenMinutes() = with(repository) {
        signIn(server.url, null).refreshCoupons(noError)
        signIn(closed, "c").refreshCoupons(noError)
        settle()
        assertEquals(0, server.requests)
        signIn(server.url, "c")
        redeemable(2)
        getRedeemableCouponsWithStores(noError).size(1)
        getStoreSpecificCoupons(7, noError).size(2)
        assertEquals("Cake", getCoupon(2).await { true }?.title)
        server.coupons.removeAt(0)
        updateLastCouponFetched(Date(Date().time - 899_000))
        refreshCoupons(noError)
        settle()
        assertEquals(1, server.requests)
        updateLastCouponFetched()
        redeemable(1)
    }

    @Test
    fun teaserAndOpenReachTheServerAndFreeTheNextRequest() = with(repository) {
        signIn(closed, "c").getTeaserCoupons({}, answer)
        waitFor { answers.any() }
        signIn(server.url, "c").getTeaserCoupons({ answer(it.map { c -> c.id }) }, noError)
        waitFor { answers.size > 1 }
        assertEquals(listOf(1L, 2L), (answers[1] as List<*>).sortedBy { "$it" })
        openCoupon("1", "c", "u", noError)
        waitFor { server.coupons[0].opens > 0 }
        settle()
        redeemable(2)
    }

    @Test
    fun redeemGivesTheCodeOrSaysWhetherTheCouponIsInvalid() = with(repository) {
        redeemable(2)
        redeemCoupon("2", "c", "u", answer, answer)
        redeemable(1)
        redeemCoupon("2", "c", "u", answer, answer)
        waitFor { answers.size > 1 }
        signIn(closed, "c").redeemCoupon("1", "c", "u", answer, answer)
        waitFor { answers.size > 2 }
        assertEquals("[2-1, (CouponMaxUserUseReachedError, true), (ApiErrorEntity, false)]", "$answers")
    }

    @Test
    fun largeListsAreStoredWholeAndAnEmptyListOrRemoveAllClears() = with(repository) {
        server.coupons += (10L..1509).map { Coupon(it, "", null, "c") }
        redeemable(1502)
        removeAllCoupons()
        redeemable(0)
        updateLastCouponFetched()
        redeemable(1502)
        server.coupons.clear()
        updateLastCouponFetched()
        redeemable(0)
    }
}
