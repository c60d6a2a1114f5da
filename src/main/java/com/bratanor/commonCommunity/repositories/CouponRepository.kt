/*
 * Keeps a Room cache of coupons in step with a Volley webservice, as one shared instance. The read
 * methods return DAO LiveData and start a refresh that is throttled by time; the refresh looks up
 * the user, fetches all coupons, and its success listener replaces the cached rows and stamps the
 * fetch time. Companion state is shared: one in-progress flag gates teaser, open and refresh
 * requests, so while one is in flight the others return without calling back. Redeem is not gated;
 * it updates the coupon locally and re-fetches it, and its invalid-coupon errors remove the coupon
 * and re-fetch it. Database writes run in GlobalScope coroutines.
 */
package com.bratanor.commonCommunity.repositories

import android.content.Context

import androidx.lifecycle.LiveData

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bratanor.commonCommunity.data.CouponsWebservice
import com.bratanor.commonCommunity.db.CouponDao
import com.bratanor.commonCommunity.db.CouponRoomDatabase
import com.bratanor.commonCommunity.helper.CouponsHelper
import com.bratanor.commonCommunity.mappers.CouponMapper
import com.bratanor.commonCommunity.models.Coupons
import com.bratanor.hyperinutils.data.response.ApiErrorEntity
import com.bratanor.hyperinutils.data.response.CouponMaxUseReachedError
import com.bratanor.hyperinutils.data.response.CouponMaxUserUseReachedError
import com.bratanor.hyperinutils.data.response.CouponNotActiveError
import com.bratanor.hyperinutils.data.response.CouponNotFoundError
import com.bratanor.hyperinutils.helpers.ErrorHandler
import com.bratanor.hyperinutils.models.CouponDto
import com.bratanor.hyperinutils.models.CouponEntity
import com.bratanor.user.model.User
import com.bratanor.user.repositories.UserRepository

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The constructor is private, so callers obtain the shared instance through getInstance.
 */
class CouponRepository private constructor(val applicationContext: Context) {

    private val couponsWebservice by lazy { CouponsWebservice(applicationContext) }
    private val couponDao by lazy { CouponRoomDatabase.getInstance(applicationContext).couponDao() }
    private val userRepository by lazy { UserRepository(applicationContext) }

    /**
     * Reads only the cache and starts no refresh.
     */
    fun getCoupon(couponId: Long) = couponDao.getCoupon(couponId)

    /**
     * The refresh runs asynchronously, so the LiveData first holds the rows already cached; fresh
     * data reaches the caller only after the success listener writes it to the database.
     */
    fun getRedeemableCoupons(errorHandling: (userApiError: ApiErrorEntity) -> Unit): LiveData<List<CouponEntity>> {
        refreshCoupons(errorHandling)
        return couponDao.getRedeemableCoupons()
    }

    fun getRedeemableCouponsWithStores(errorHandling: (userApiError: ApiErrorEntity) -> Unit): LiveData<List<CouponEntity>> {
        refreshCoupons(errorHandling)
        return couponDao.getRedeemableCouponsWithStores()
    }

    fun getStoreSpecificCoupons(
        storeId: Long,
        errorHandling: (userApiError: ApiErrorEntity) -> Unit
    ): LiveData<List<CouponEntity>> {
        refreshCoupons(errorHandling)
        return couponDao.getStoreSpecificCoupons(storeId)
    }

    fun getTeaserCoupons(
        successListener: (couponList: List<CouponEntity>) -> Unit,
        errorHandling: (userApiError: ApiErrorEntity) -> Unit
    ) {
        // A call made while a teaser, open or refresh request is in flight is dropped, and neither
        // listener is invoked.
        if (isRequestInProgress) return
        isRequestInProgress = true

        couponsWebservice.getTeaserCouponsData({
            isRequestInProgress = false
            // The DTOs are mapped to entities and passed through CouponsHelper before reaching the
            // listener; nothing is written to the database.
            successListener(CouponsHelper().getTwoRandomCoupons(mapCouponDtoListToEntityList(it.coupons)))
        }, TeaserCouponsErrorHandler(errorHandling))
    }

    fun openCoupon(couponId: String, communityId: String, userToken: String, errorHandling: (userApiError: ApiErrorEntity) -> Unit) {
        if (isRequestInProgress) return
        isRequestInProgress = true

        // The success callback only clears the shared flag and leaves the cache unchanged.
        couponsWebservice.openCouponData(
            couponId,
            communityId,
            userToken,
            { isRequestInProgress = false },
            OpenCouponErrorHandler(errorHandling)
        )
    }

    fun redeemCoupon(
        couponId: String,
        communityId: String,
        userToken: String,
        successListener: (coupon: String) -> Unit,
        errorHandlingForRedeem: (errorAndInvalid: Pair<ApiErrorEntity, Boolean>) -> Unit
    ) {

        // On success the cache is updated before the caller's listener runs.
        couponsWebservice.redeemCouponData(couponId, communityId, userToken, successListener = {
            updateCouponAfterRedeemSuccess(couponId, communityId, userToken)
            successListener(it)
        }, errorListener = Response.ErrorListener {
            val userApiError = ErrorHandler.toUserApiError(it)
            // These four error types mark the coupon invalid: the pair's Boolean is true, and the
            // coupon is removed locally and then fetched again; any other error gives false and
            // leaves the cache alone.
            if (userApiError is CouponNotActiveError ||
                userApiError is CouponMaxUseReachedError ||
                userApiError is CouponMaxUserUseReachedError ||
                userApiError is CouponNotFoundError
            ) {
                removeInvalidCouponFromList(couponId, communityId, userToken)
                errorHandlingForRedeem(Pair(userApiError, true))
            } else {
                errorHandlingForRedeem(Pair(userApiError, false))
            }
        })
    }

    fun refreshCoupons(errorHandling: (userApiError: ApiErrorEntity) -> Unit) {
        val lastFetched = lastCouponFetched
        // Refetches only when nothing was fetched yet or the timeout has passed. For example, if
        // the last fetch was at t, a call at t+600000 ms does nothing and a call at t+900000 ms
        // fetches again. Passing nothing to updateLastCouponFetched sets the stamp back to null,
        // which forces a fetch.
        if (lastFetched == null || Date().time - lastFetched.time >= COUPON_LOAD_TIMEOUT) {
            userRepository.getUser { user ->
                val communityId = user.communityId
                val userToken = user.userToken
                if (communityId != null && userToken != null) {
                    // The flag is checked inside the user callback, so it reflects the requests in
                    // flight when the user becomes available.
                    if (isRequestInProgress) return@getUser
                    isRequestInProgress = true
                    couponsWebservice.getCouponsData(
                        communityId,
                        userToken,
                        CouponsSuccessListener(communityId, this, user),
                        CouponsErrorListener(communityId, this, user)
                    )
                } else {
                    // No request is sent, and the fetch time stays unchanged, so the next call
                    // tries again.
                    FirebaseCrashlytics.getInstance()
                        .recordException(Exception("coupon refresh failed. communityId:${user.communityId} hasUserToken: ${user.userToken != null}"))
                }
            }
        }
    }

    fun removeAllCoupons() {
        GlobalScope.launch { couponDao.deleteAll() }
    }

    /**
     * Called with no argument, this clears the stamp so the next refresh goes to the network.
     */
    fun updateLastCouponFetched(lastUpdated: Date? = null) {
        lastCouponFetched = lastUpdated
    }

    private fun mapCouponDtoListToEntityList(coupons: List<CouponDto>) =
        coupons.map { CouponMapper().map(it) }

    private fun removeInvalidCouponFromList(couponId: String, communityId: String, userToken: String) {
        // toLong throws NumberFormatException on a non-numeric id before any work starts.
        val id = couponId.toLong()
        GlobalScope.launch {
            RemoveInvalidCouponAction(
                couponDao,
                id
            ).invoke()
        }
        // The fetched coupon is written back through CouponDataListener and updateCoupon.
        couponsWebservice.getCouponData(
            couponId,
            communityId,
            userToken,
            CouponDataListener(this)
        )
    }

    /**
     * An empty server list empties the whole table.
     */
    internal fun updateAllCoupons(coupons: List<CouponEntity>) {
        if (coupons.isEmpty()) {
            GlobalScope.launch { couponDao.deleteAll() }
        } else {
            // For example, 2500 coupons become chunks of 999, 999 and 502; the action receives
            // both the chunks and the full list.
            val chunkedCoupons = coupons.chunked(999)
            GlobalScope.launch {
                UpdateAllCouponsAction(
                    couponDao,
                    chunkedCoupons,
                    coupons
                ).invoke()
            }
        }
    }

    internal fun updateCoupon(coupon: CouponEntity) {
        GlobalScope.launch {
            UpdateCouponAction(
                couponDao,
                coupon
            ).invoke()
        }
    }

    private fun updateCouponAfterRedeemSuccess(couponId: String, communityId: String, userToken: String) {
        val id = couponId.toLong()
        GlobalScope.launch {
            UpdateCouponAfterRedeemAction(
                couponDao,
                id
            ).invoke()
        }
        couponsWebservice.getCouponData(
            couponId,
            communityId,
            userToken,
            CouponDataListener(this)
        )
    }

    /**
     * Clears the shared flag, replaces the cache and then stamps the fetch time; the stamp is set
     * once the write is launched, not once it finishes.
     */
    private class CouponsSuccessListener(val communityId: String, val repository: CouponRepository, val user: User) : Response.Listener<Coupons> {
        override fun onResponse(response: Coupons) = with(repository) {
            isRequestInProgress = false
            updateAllCoupons(mapCouponDtoListToEntityList(response.coupons))
            updateLastCouponFetched(Date())
        }
    }

    /**
     * Clears the flag and records the error. The fetch time is not stamped, so the next call
     * retries, and no caller error callback is invoked.
     */
    private class CouponsErrorListener(val communityId: String, val repository: CouponRepository, val user: User) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            isRequestInProgress = false
            FirebaseCrashlytics.getInstance().recordException(error)
        }
    }

    /**
     * Maps one coupon DTO to an entity and writes it through updateCoupon.
     */
    private class CouponDataListener(val repository: CouponRepository) : Response.Listener<CouponDto> {
        override fun onResponse(response: CouponDto) = repository.updateCoupon(CouponMapper().map(response))
    }

    /**
     * Open so that OpenCouponErrorHandler can reuse it. It clears the shared flag and hands the
     * caller the VolleyError converted by ErrorHandler.
     */
    private open class TeaserCouponsErrorHandler(val errorHandling: (ApiErrorEntity) -> Unit) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            isRequestInProgress = false
            errorHandling(ErrorHandler.toUserApiError(error))
        }
    }

    private class OpenCouponErrorHandler(errorHandling: (ApiErrorEntity) -> Unit) : TeaserCouponsErrorHandler(errorHandling)

    /**
     * State here is shared by every caller of the singleton.
     */
    companion object {
        // Minimum time between two coupon refreshes, in milliseconds
        private const val COUPON_LOAD_TIMEOUT = 900000L

        /**
         * A single flag for teaser, open and refresh requests; each of their listeners resets it.
         */
        private var isRequestInProgress = false
        /**
         * Changed only through updateLastCouponFetched.
         */
        private var lastCouponFetched: Date? = null

        @Volatile
        private var instance: CouponRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second null check inside the lock stops two threads from both creating one. Only the
         * application context is stored, not the context passed in.
         */
        fun getInstance(context: Context): CouponRepository =
            instance ?: synchronized(this) {
                instance ?: CouponRepository(context.applicationContext).also { instance = it }
            }
    }
}
