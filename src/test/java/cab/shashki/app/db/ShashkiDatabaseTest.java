/*
 * Checks the Room DAOs for games, saved filters and engine analysis, and then GameFilter's
 * in-memory filtering. Every DAO call goes through io(), which runs it on an RxJava io thread and
 * blocks until the result arrives. Observable queries are read with blockingFirst under a 5-second
 * timeout, so a stream that never emits fails the test instead of hanging it. Each test writes
 * rows and reads them back in later steps, so the steps have to stay in this order. All tests
 * share one database singleton, so the checks look for their own ids, not for whole-table
 * contents.
 */
package cab.shashki.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cab.shashki.app.db.game.AlterResult;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.db.game.GameFilter;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.ScoredResult;
import cab.shashki.app.db.game.SearchResult;
import cab.shashki.app.db.game.SessionInfo;
import cab.shashki.app.service.EngineRegistry.GameKind;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShashkiDatabaseTest {
    // Room refuses queries on the main thread, which is the test's thread here
    private static <T> T io(Callable<T> work) {
        // blockingGet waits for the callable and rethrows anything it throws. A Single cannot emit
        // null, so callers that only write return 0, and callers that test for a missing row
        // compare to null inside the callable.
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void savedGameReadsBackWithMovesAndComments() {
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        SessionInfo game = new SessionInfo();
        game.setCount(GameKind.Brazil.getId());
        game.setNote("start");
        // The first element of the returned array is the new row's id, and the following inserts
        // use it as their key.
        int id = io(() -> dao.insertPositions(game)[0].intValue());
        io(() -> {
            // Index -1 marks a comment rather than a move: the asserts below expect it only from
            // getComments, not from getLines or countMoves.
            dao.insertLines(new MoveRecord(id, 0, "c3d4"), new MoveRecord(id, 1, "f6e5"), new MoveRecord(id, -1, "a comment"));
            return 0;
        });
        SessionInfo read = io(() -> dao.getPosition(id));
        assertEquals(GameKind.Brazil.getId(), read.getCount());
        assertEquals("start", read.getNote());
        List<MoveRecord> lines = io(() -> dao.getLines(id));
        assertEquals(Arrays.asList("c3d4", "f6e5"), Arrays.asList(lines.get(0).getNotation(), lines.get(1).getNotation()));
        assertEquals(2, (int) io(() -> dao.countMoves(id)));
        assertEquals("a comment", io(() -> dao.getComments(id)).get(0).getNotation());
        // This stream is read directly instead of through io(); the game is found by matching
        // getPlayerId against the inserted row id.
        assertTrue(dao.observePositions().timeout(5, TimeUnit.SECONDS).blockingFirst().stream().anyMatch(s -> s.getPlayerId() == id));
    }

    @Test
    public void filterIsSavedListedAndDeleted() {
        FilterDao dao = ShashkiDatabase.Companion.getInstance().filterDao();
        GameFilter filter = new GameFilter();
        filter.setName("brazil");
        filter.setFrom(5L);
        // insertFilter returns a long row id, which is narrowed to int to match getId and
        // getFilter.
        int id = io(() -> (int) dao.insertFilter(filter));
        assertTrue(io(() -> dao.getFilters()).stream().anyMatch(f -> f.getId() == id && f.getName().equals("brazil")));
        GameFilter read = io(() -> dao.getFilter(id));
        assertEquals(Long.valueOf(5), read.getFrom());
        // A bound that was never set reads back as null, not 0.
        assertNull(read.getTo());
        io(() -> {
            dao.deleteFilter(id);
            return 0;
        });
        // The comparison runs inside io() because a Single cannot carry the null returned for the
        // deleted row.
        assertTrue(io(() -> dao.getFilter(id) == null));
    }

    @Test
    public void analysisWithAlternativeIsObserved() {
        AnaliseDao dao = ShashkiDatabase.Companion.getInstance().analiseDao();
        io(() -> {
            dao.insertAnalise(new ScoredResult(7, 1, 5, new SearchResult(120, 18, 1.5, "c3d4")));
            dao.insertAlter(new AlterResult(7, 1, 6, Arrays.asList("c3d4", "g3h4", "h6g5"), new SearchResult(-40, 16, 1.0, "g3h4")));
            return 0;
        });
        // The joined row takes its nodes and pre values from the analysis. Its best line is the
        // alternative's moves after the first, space-joined, so c3d4 g3h4 h6g5 becomes "g3h4
        // h6g5", and its alternative score is -40.
        AnalysisData row = dao.observeAnaliseWithAlter(7).timeout(5, TimeUnit.SECONDS).blockingFirst().get(0);
        assertEquals(1, row.getNodes());
        assertEquals(120, row.getPre());
        assertEquals("g3h4 h6g5", row.getBest());
        assertEquals(Integer.valueOf(-40), row.getAlterScore());
        assertEquals(1, io(() -> dao.getAlter(7)).size());
        // deleting the alternative makes the observed list come again, without it
        io(() -> {
            dao.deleteAlter(7, 1);
            return 0;
        });
        // filter skips any emission that still carries the alternative, so the assertion only sees
        // the list after the delete has landed.
        assertNull(dao.observeAnaliseWithAlter(7).filter(list -> list.get(0).getBest() == null)
                .timeout(5, TimeUnit.SECONDS).blockingFirst().get(0).getAlterScore());
    }

    /**
     * Builds a game whose only set field is its type, plus the given move list; the rest of the
     * constructor gets empty or default values.
     */
    private static GameState game(GameKind kind, String... moves) {
        SessionInfo info = new SessionInfo();
        info.setCount(kind.getId());
        return new GameState(info, "", Arrays.asList(moves), null, null, 0, false);
    }

    @Test
    public void filterGamesByTypeAndMovePrefix() {
        GameState brazil = game(GameKind.Brazil, "c3d4", "f6e5", "g3f4");
        GameState chess = game(GameKind.Chess, "e2e4");
        GameState shortBrazil = game(GameKind.Brazil, "c3d4");
        List<GameState> games = Arrays.asList(brazil, chess, shortBrazil);
        GameFilter filter = new GameFilter();
        // An untouched filter keeps every game, in input order.
        assertEquals(games, filter.filterGames(games));
        filter.setType(8);
        // As the asserts show, type 8 keeps both Brazil games and type 2 keeps only the chess
        // game.
        assertEquals(Arrays.asList(brazil, shortBrazil), filter.filterGames(games));
        filter.setType(2);
        assertEquals(Arrays.asList(chess), filter.filterGames(games));
        filter.setType(1);
        filter.setMoves("c3d4 f6e5");
        // The move string is a space-separated prefix: brazil starts with c3d4 f6e5 and is kept,
        // while shortBrazil has only c3d4 and is dropped.
        assertEquals(Arrays.asList(brazil), filter.filterGames(games));
        filter.setInverse(true);
        // inverse negates the whole match, type included, so the chess game returns along with
        // shortBrazil, in input order.
        assertEquals(Arrays.asList(chess, shortBrazil), filter.filterGames(games));
    }
}
