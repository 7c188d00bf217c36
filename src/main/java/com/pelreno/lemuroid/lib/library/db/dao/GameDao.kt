package com.pelreno.lemuroid.lib.library.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.pelreno.lemuroid.lib.library.db.entity.Game

@Dao
interface GameDao {
    /** Finds a game by its file URI. */
    @Query("SELECT * FROM games WHERE fileUri = :fileUri")
    fun findByFileUri(fileUri: String): Game?

    /** Inserts the games and returns their new ids. */
    @Insert
    fun insert(games: List<Game>): List<Long>

    /** Finds a game by its id. */
    @Query("SELECT * FROM games WHERE id = :id")
    fun findById(id: Int): Game?

    @Delete
    fun delete(games: List<Game>)
}
