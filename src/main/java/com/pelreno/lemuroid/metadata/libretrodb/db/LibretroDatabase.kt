/*
 * Declares the Room database that stores GameEntity rows at schema version 8 and exposes them
 * through one GameDao.
 */
package com.pelreno.lemuroid.metadata.libretrodb.db

import androidx.room.Database
import androidx.room.RoomDatabase
import dao.GameDao
import entity.GameEntity

@Database(
    entities = [GameEntity::class],
    version = 8,
    exportSchema = false,
)
abstract class LibretroDatabase : RoomDatabase() {
    abstract fun getGameDao(): GameDao
}
