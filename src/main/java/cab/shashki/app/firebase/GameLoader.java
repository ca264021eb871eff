/*
 * Loads the game DAO together with the FireGameExtension stored under the game id in a worker's
 * input data, as one pair inside a Single.
 */
package cab.shashki.app.firebase;

import androidx.work.RxWorker;

import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.FireGameExtension;

import io.reactivex.Single;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class GameLoader {
    static final Single<Pair<GameDao, FireGameExtension>> mainPair(RxWorker receiver) {
        Single<Pair<GameDao, FireGameExtension>> pairSource = Single.fromCallable(() -> readMainPair(receiver));
        Intrinsics.checkNotNullExpressionValue(pairSource, "fromCallable {\n    val i\u2026getFireGameExtId(id)!!)\n}");
        return pairSource;
    }

    private static Pair<GameDao, FireGameExtension> readMainPair(RxWorker this_mainPair) {
        Intrinsics.checkNotNullParameter(this_mainPair, "$this_mainPair");
        // A missing "id" key gives -1. If findByGameId then returns null, checkNotNull throws and
        // the Single emits that error instead of a pair.
        int id = this_mainPair.getInputData().getInt("id", -1);
        GameDao gameDao = ShashkiDatabase.Companion.getInstance().gameDao();
        FireGameExtension gameExt = gameDao.findByGameId(id);
        Intrinsics.checkNotNull(gameExt);
        return new Pair<>(gameDao, gameExt);
    }
}
