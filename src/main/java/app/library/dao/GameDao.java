/*
 * Declares game-library queries by library, title, ids, status and recency, plus upsert, delete
 * and batch update, using raw List, Flow and PagingSource types. Methods that take a trailing
 * Continuation and return Object follow the Kotlin suspend-function calling convention, returning
 * either the result or a suspension marker.
 */
package app.library.dao;

import androidx.paging.PagingSource;

import com.pelreno.lemuroid.lib.library.db.entity.Game;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface GameDao {
    List findAllByLibraryId(long id);

    Game findByTitle(String title);

    List findAllByIds(List ids);

    Object upsert(Game game, Continuation call);

    void delete(List games);

    void updateAll(List games);

    Flow observeByStatus(int state);

    Flow observeLimited(int limit);

    Object fetchRecent(int limit, Continuation call);

    Flow observeRecent(int limit);

    Flow observeAll();

    Object fetchPage(int limit, Continuation call);

    /**
     * The paged queries return PagingSource, while the observe methods return Flow.
     */
    PagingSource pagedAll();

    PagingSource pagedSearch(String term);

    PagingSource pagedByIds(List ids);

    Flow observeFavorites(int limit);
}
