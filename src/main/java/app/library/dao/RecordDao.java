/*
 * Declares record queries by game id and by limit, plus batch insert and delete.
 */
package app.library.dao;

import java.util.List;

public interface RecordDao {
    List findAllByGameId(long gameId);

    void insertAll(List records);

    void delete(List records);

    List findLimited(int limit);
}
