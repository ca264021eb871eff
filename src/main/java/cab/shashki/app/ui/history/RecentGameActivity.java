/*
 * Shows the recent-games history as a grid of board previews and reopens a game when its preview
 * is tapped. The activity binds its ShashkiConnection in onResume and unbinds it in onPause, and
 * the function it gives that connection routes to updateGames. updateGames refills the adapter's
 * list in place from the service's recent_games query. A preview click goes through
 * handleGameClick to openGame, which selects the variant, asks the service to start the game from
 * its saved state, stores the game type in the default preferences and finishes the activity.
 */
package cab.shashki.app.ui.history;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import base.ToolbarHelper;
import base.ViewIds;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.ui.GridAutoLayoutManager;
import cab.shashki.app.ui.custom.BoardPreview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import service.GameHistory;
import service.GameService;
import service.GameTypes;
import service.ShashkiConnection;
import service.VariantStore;

import variants.Variant;

public final class RecentGameActivity extends ToolbarHelper {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    private GameAdapter adapter;
    /**
     * Built with GamesUpdateFunction bound to this activity, so whatever the connection passes to
     * that function reaches updateGames; the second argument is left to its default.
     */
    private final ShashkiConnection connection = new ShashkiConnection(new GamesUpdateFunction(this), null, 2, null);

    /**
     * Static entry point for the adapter's click helper to reach the private openGame.
     */
    public static final void handleGameClick(RecentGameActivity activity, GameHistory.Game game) {
        activity.openGame(game);
    }

    /**
     * Static entry point called from GamesUpdateFunction, which cannot call the private
     * updateGames directly.
     */
    public static final void handleGamesUpdate(RecentGameActivity activity, ShashkiConnection serviceConnection) {
        activity.updateGames(serviceConnection);
    }

    private final void openGame(GameHistory.Game game) {
        VariantStore.INSTANCE.select(game.getType(), game.getVariant());
        // With no bound service no game is started, but the variant is still selected, the
        // preference still written and the activity still closed.
        GameService service = connection.getService();
        if (service != null) {
            service.startGame(game.getType(), game.getVariant(), game.getState(), true);
        }
        // Stores GameTypes' string key for the game's integer type under the key_type preference;
        // apply writes it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(ShashkiApp.Companion.getInstance()).edit()
                .putString(getString(R.string.key_type), GameTypes.INSTANCE.getKey(game.getType())).apply();
        finish();
    }

    /**
     * The list is always cleared first, so a missing service or a non-List result leaves it empty.
     */
    private final void updateGames(ShashkiConnection serviceConnection) {
        adapter.getGames().clear();
        GameService service = serviceConnection.getService();
        // Both numeric arguments are 0; the result is typed Object, so its kind is checked at run
        // time on the next line.
        Object result = service == null ? null : service.query("recent_games", 0, 0);
        List list = result instanceof List ? (List) result : null;
        if (list != null) {
            // Elements are added without a type check and are read back as GameHistory.Game in
            // onBindViewHolder.
            adapter.getGames().addAll(list);
        }
        // The adapter exists here because it is created in onCreate, which runs before onResume
        // binds the connection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks viewCache first and falls back to findViewById, storing only non-null results, so an
     * id with no view is searched again on every call and returns null.
     */
    public View findCachedViewById(int id) {
        Map<Integer, View> map = viewCache;
        View view = map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                map.put(id, view);
            }
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.recent_games);
        ToolbarHelper.setupToolbar$default(this, R.string.recent_games, false, 2, null);
        adapter = new GameAdapter();
        // The RecyclerView is fetched through the cache, so the second lookup for setAdapter is a
        // map hit.
        int listId = ViewIds.recentGames;
        ((RecyclerView) findCachedViewById(listId)).setLayoutManager(new GridAutoLayoutManager(this, 132.0F));
        ((RecyclerView) findCachedViewById(listId)).setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the bind in onResume, so the connection is held only while the screen is in
        // the foreground and is bound again on each resume.
        connection.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connection.bind();
    }

    /**
     * Owns the games list that updateGames clears and refills; as an inner class it reaches the
     * activity's getString, layout inflater and openGame.
     */
    private final class GameAdapter extends RecyclerView.Adapter<GameViewHolder> {
        private final SimpleDateFormat dateFormat;
        private final List<GameHistory.Game> games;

        public GameAdapter() {
            // HH:mm:ss shows only the 24-hour time of day in the default time zone, not the date.
            this.dateFormat = new SimpleDateFormat("HH:mm:ss");
            this.games = new ArrayList<>();
        }

        /**
         * Called from the preview's click lambda and forwards to the activity.
         */
        private static final void onItemClick(RecentGameActivity recentGameActivity, GameHistory.Game game, View view) {
            RecentGameActivity.handleGameClick(recentGameActivity, game);
        }

        public final List<GameHistory.Game> getGames() {
            return this.games;
        }

        @Override
        public int getItemCount() {
            return this.games.size();
        }

        @Override
        public void onBindViewHolder(GameViewHolder gameViewHolder, int index) {
            GameHistory.Game game = this.games.get(index);
            String variantName = game.getVariant();
            // A game with no variant name skips the lookup; find may also return null.
            Variant variant = variantName == null ? null : VariantStore.INSTANCE.find(game.getType(), variantName);
            TextView textView = gameViewHolder.getNameView();
            String string = variant == null ? null : variant.name();
            // Falls back to the localized title of the game type when there is no variant or its
            // name is null.
            if (string == null) {
                string = RecentGameActivity.this.getString(GameTypes.INSTANCE.getTitleRes(Integer.valueOf(game.getType())));
            }
            textView.setText(string);
            // getTime is read as milliseconds since the epoch, as Date requires.
            gameViewHolder.getTimeView().setText(this.dateFormat.format(new Date(game.getTime())));
            BoardPreview boardPreview = gameViewHolder.getBoardPreview();
            Integer type = game.getType();
            String position = game.getPosition();
            // A null position becomes an empty string before it reaches setBoard.
            if (position == null) {
                position = "";
            }
            // The found variant, possibly null, is passed along; the third argument is left to its
            // default.
            BoardPreview.setBoard$default(boardPreview, type, position, null, variant, 4, null);
            View previewView = gameViewHolder.getBoardPreview();
            RecentGameActivity recentGameActivity = RecentGameActivity.this;
            // Only the board preview takes clicks, and the listener captures this game, so a
            // recycled holder gets a fresh listener on each bind.
            previewView.setOnClickListener(view -> GameAdapter.onItemClick(recentGameActivity, game, view));
        }

        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item itself.
            View view = RecentGameActivity.this.getLayoutInflater().inflate(R.layout.recent_item, viewGroup, false);
            return new GameViewHolder(view);
        }
    }

    /**
     * Looks up its three child views once; checkNotNull throws at creation if the inflated item
     * lacks any of them.
     */
    private static final class GameViewHolder
    extends RecyclerView.ViewHolder {
        private final BoardPreview boardPreview;
        private final TextView nameView;
        private final TextView timeView;

        public GameViewHolder(View view) {
            super(view);
            BoardPreview boardPreview = (BoardPreview)view.findViewById(ViewIds.boardPreview);
            Intrinsics.checkNotNull(boardPreview);
            this.boardPreview = boardPreview;
            TextView textView = (TextView)view.findViewById(ViewIds.gameName);
            Intrinsics.checkNotNull(textView);
            this.nameView = textView;
            TextView timeView = (TextView)view.findViewById(ViewIds.gameTime);
            Intrinsics.checkNotNull(timeView);
            this.timeView = timeView;
        }

        public final BoardPreview getBoardPreview() {
            return this.boardPreview;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getTimeView() {
            return this.timeView;
        }
    }

}
