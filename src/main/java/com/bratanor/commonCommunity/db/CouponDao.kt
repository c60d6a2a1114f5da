package com.bratanor.commonCommunity.db

import androidx.lifecycle.LiveData
import androidx.room.*
import com.bratanor.hyperinutils.models.CouponEntity

@Dao
abstract class CouponDao {
    @Query("SELECT * FROM coupons WHERE id = :id")
    abstract fun getCoupon(id: Long): LiveData<CouponEntity?>

    @Query("SELECT * FROM coupons WHERE redeemable")
    abstract fun getRedeemableCoupons(): LiveData<List<CouponEntity>>

    @Query("SELECT * FROM coupons WHERE redeemable AND storeId IS NOT NULL")
    abstract fun getRedeemableCouponsWithStores(): LiveData<List<CouponEntity>>

    @Query("SELECT * FROM coupons WHERE storeId = :storeId")
    abstract fun getStoreSpecificCoupons(storeId: Long): LiveData<List<CouponEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(coupons: List<CouponEntity>)

    @Query("UPDATE coupons SET redeemable = 0 WHERE id = :id")
    abstract fun markRedeemed(id: Long)

    @Query("DELETE FROM coupons WHERE id = :id")
    abstract fun delete(id: Long)

    @Query("DELETE FROM coupons")
    abstract fun deleteAll()

    @Transaction
    open fun replaceAll(chunkedCoupons: List<List<CouponEntity>>) {
        deleteAll()
        chunkedCoupons.forEach(::insertAll)
    }
}
