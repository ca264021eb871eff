/*
 * Data access for a game's analysis: stores and reads scored results and alternatives by game id,
 * deletes alternatives by game and n, and streams the combined AnalysisData as a Flowable.
 */
package cab.shashki.app.db;

import cab.shashki.app.db.game.AlterResult;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.db.game.ScoredResult;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Analysis rows (AnaliseEntities) and alternative moves (AlterEntities) of an analysed game.
 */
public interface AnaliseDao {
    void insertAnalise(ScoredResult result);

    void insertAlter(AlterResult result);

    void deleteAlter(int game, int n);

    List<ScoredResult> getAnalise(int game);

    List<AlterResult> getAlter(int game);

    Flowable<List<AnalysisData>> observeAnaliseWithAlter(int game);
}
