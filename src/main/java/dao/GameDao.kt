package dao

import androidx.room.Dao

/**
 * The metadata database's game queries; no job runs one yet.
 */
@Dao
interface GameDao
