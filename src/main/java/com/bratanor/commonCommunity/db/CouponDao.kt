/*
 * Reads come back as LiveData that Room re-runs when the coupons table changes. Writes overwrite
 * rows by id. replaceAll empties the table and inserts each chunk in one transaction, so readers
 * never see the table empty partway through.
 */
package com.bratanor.commonCommunity.db

import androidx.lifecycle.LiveData
import androidx.room.*
import com.bratanor.hyperinutils.models.CouponEntity

@Dao
interface CouponDao {
    @Query("SELECT * FROM coupons WHERE id = :id")
    fun getCoupon(id: Long): LiveData<CouponEntity?>

    /**
     * redeemable is stored as 0 or 1, so the bare column serves as the condition.
     */
    @Query("SELECT * FROM coupons WHERE redeemable")
    fun getRedeemableCoupons(): LiveData<List<CouponEntity>>

    @Query("SELECT * FROM coupons WHERE redeemable AND storeId IS NOT NULL")
    fun getRedeemableCouponsWithStores(): LiveData<List<CouponEntity>>

    @Query("SELECT * FROM coupons WHERE storeId = :storeId")
    fun getStoreSpecificCoupons(storeId: Long): LiveData<List<CouponEntity>>

    /**
     * An id that already exists overwrites the old row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(coupons: List<CouponEntity>)

    /**
     * The row stays, so getCoupon and getStoreSpecificCoupons still return it, but it drops out of
     * both redeemable queries.
     */
    @Query("UPDATE coupons SET redeemable = 0 WHERE id = :id")
    fun markRedeemed(id: Long)

    @Query("DELETE FROM coupons WHERE id = :id")
    fun delete(id: Long)

    @Query("DELETE FROM coupons")
    fun deleteAll()

    @Transaction
    fun replaceAll(chunkedCoupons: List<List<CouponEntity>>) {
        deleteAll()
        chunkedCoupons.forEach(::insert)
    }
}
