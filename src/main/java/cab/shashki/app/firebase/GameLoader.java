package cab.shashki.app.firebase;

import androidx.work.RxWorker;

import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.game.FireGameExtension;

import h.a.q;

import j.l_2;
import j.y.c.Intrinsics;

public final class GameLoader {
    static final q<l_2<GameDao, FireGameExtension>> mainPair(RxWorker receiver) {
        q<l_2<GameDao, FireGameExtension>> pairSource = q.e(() -> readMainPair(receiver));
        Intrinsics.d(pairSource, "fromCallable {\n    val i\u2026getFireGameExtId(id)!!)\n}");
        return pairSource;
    }

    /**
     * Reads the game id under "id", not "load_game" as MoveWorker does. The extension comes from
     * getFireGameExtId and must exist; the DAO and the extension are returned together.
     */
    private static l_2<GameDao, FireGameExtension> readMainPair(RxWorker this_mainPair) {
        Intrinsics.e(this_mainPair, "$this_mainPair");
        int id = this_mainPair.getInputData().h("id", -1);
        GameDao gameDao = ShashkiDatabase.Companion.getInstance().gameDao();
        FireGameExtension gameExt = gameDao.findByGameId(id);
        Intrinsics.b(gameExt);
        return new l_2<>(gameDao, gameExt);
    }
}
