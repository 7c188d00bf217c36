package app.library.dao;

import I8.g_2;

import androidx.paging.PagingSource;

import com.pelreno.lemuroid.lib.library.db.entity.Game;

import e8.d_2;

import java.util.List;

public interface GameDao {
    List findAllByLibraryId(long id);

    Game findByTitle(String title);

    List findAllByIds(List ids);

    /**
     * upsert, fetchRecent and fetchPage take the call object last and return Object rather than a
     * typed result.
     */
    Object upsert(Game game, d_2 call);

    void delete(List games);

    void updateAll(List games);

    g_2 observeByStatus(int state);

    g_2 observeLimited(int limit);

    Object fetchRecent(int limit, d_2 call);

    g_2 observeRecent(int limit);

    g_2 observeAll();

    Object fetchPage(int limit, d_2 call);

    /**
     * The paged queries return PagingSource, while the observe methods return g_2.
     */
    PagingSource pagedAll();

    PagingSource pagedSearch(String term);

    PagingSource pagedByIds(List ids);

    g_2 observeFavorites(int limit);
}
