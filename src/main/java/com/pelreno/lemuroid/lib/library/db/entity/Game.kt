/*
 * One row of the games table, one game file. Room assigns the id when a game is inserted with the
 * default id of 0.
 */
package com.pelreno.lemuroid.lib.library.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "games")
data class Game(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val fileName: String,
    val fileUri: String,
    val title: String,
    val systemId: String,
    val developer: String?,
    val coverFrontUrl: String?,
    val lastIndexedAt: Long,
    val lastPlayedAt: Long?,
)
