package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A game of the metadata database; no job reads one yet, so it holds only its key.
 */
@Entity(tableName = "games")
data class GameEntity(@PrimaryKey val id: Int)
