/*
 * Defines the Room database file "coupons", which holds only the CouponEntity table, and hands out
 * its DAO.
 */
package com.bratanor.commonCommunity.db

import android.content.Context
import androidx.room.*
import com.bratanor.hyperinutils.models.CouponEntity

@Database(entities = [CouponEntity::class], version = 1)
abstract class CouponRoomDatabase : RoomDatabase() {
    abstract fun couponDao(): CouponDao

    companion object {
        private var instance: CouponRoomDatabase? = null

        /**
         * Synchronized makes the first build happen once. Later calls return that same instance,
         * whatever context they pass.
         */
        @Synchronized
        fun getInstance(context: Context) = instance ?: Room.databaseBuilder(context, CouponRoomDatabase::class.java, "coupons").build().also { instance = it }
    }
}
