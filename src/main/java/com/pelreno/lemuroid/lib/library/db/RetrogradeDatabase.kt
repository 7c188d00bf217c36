/*
 * Room database with the Game entity as its only table, at schema version 1 and without an
 * exported schema.
 */
package com.pelreno.lemuroid.lib.library.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.pelreno.lemuroid.lib.library.db.dao.GameDao
import com.pelreno.lemuroid.lib.library.db.entity.Game

/**
 * The game library, opened under the name "retrograde".
 */
@Database(entities = [Game::class], version = 1, exportSchema = false)
abstract class RetrogradeDatabase : RoomDatabase() {
    /**
     * Room generates the body; it is the only way in to the games table.
     */
    abstract fun gameDao(): GameDao
}
