/*
 * Reads the option list of the chosen type's engine on an io thread and pairs each option with the
 * value VariantOptions stores for that engine's family; the view gets the list on each attach.
 * setOption, removeOption and reset write to VariantOptions under the family of the last read and
 * update the in-memory row, so the view needs only a refresh. readOptions starts an engine only to
 * ask it for its options and quits it afterwards.
 */
package cab.shashki.app.ui.chess;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.engine.ChessEngine;
import app.engine.Game;
import app.engine.bridge.cfour.FairyEngine;
import app.engine.uci.UciOptions;
import app.engine.usi.UsiEngine;
import app.engine.uci.UciEngine;

import cab.shashki.app.BasePresenter;
import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.EnginesInteractor;
import cab.shashki.app.service.VariantOptions;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The options of the chosen type's engine as it reports them ("option name ... type ..."), each with the value stored in
 * VariantOptions for its family (UciEngine: chess, UsiEngine: shogi, FairyEngine: xiangqi and the fairy variants); a type
 * whose engine reports none shows the chess engine's (xiangqi the fairy variants').
 */
public final class ChessSettingsPresenter extends BasePresenter<ChessView> {
    /**
     * Takes the text after " default" up to the next " min ", " max ", " var " or the end: "type
     * spin default 16 min 1 max 512" gives "16", "type combo default Easy var Easy var Hard" gives
     * "Easy", and "type string default" gives an empty group.
     */
    private static final Pattern defaultPattern = Pattern.compile(" default ?(.*?)(?= min | max | var |$)");

    private final List<Option> options = new ArrayList<>();

    /**
     * Chess until the first read ends; each read replaces it, and every write below files its
     * value under it.
     */
    private VariantOptions.GameType family = VariantOptions.GameType.Chess;

    @Override
    public void attachView(ChessView view) {
        super.attachView(view);
        // The old list is cleared at once while the engine is started again.
        view.reset();
        // readOptions runs on an io thread; its result replaces the contents of options, whose
        // rows the view then shows.
        observeFlowable(Flowable.fromCallable(this::readOptions).subscribeOn(Schedulers.io()), list -> {
            options.clear();
            options.addAll(list);
            ChessView shown = getView();
            // The view may have detached while the engine ran, so it is fetched again here.
            if (shown != null) shown.setOptions(options);
            return Unit.INSTANCE;
        });
    }

    /** Starts the engine, takes the options it reports and quits it. */
    private List<Option> readOptions() {
        Context app = ShashkiApp.Companion.getInstance();
        String type = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_type), "");
        Game engine = null;
        try {
            // An engine is made only for a type the interactor reports as available; a
            // RuntimeException while creating it is printed and leaves engine null, which falls to
            // the replacement below. The info callback is empty because the engine is asked only
            // for its options.
            if (EnginesInteractor.INSTANCE.isAvailable(type)) engine = EngineRegistry.INSTANCE.createEngine(EngineRegistry.INSTANCE.getTypeId(type), (d, s, t, pv) -> { });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Covers a null engine too: only a ChessEngine is quit before it is replaced.
        if (!(engine instanceof UciOptions)) {
            if (engine instanceof ChessEngine) ((ChessEngine) engine).quit();
            // xiangqi's own engine takes no options: the fairy engine of its category's variants shows theirs
            engine = EngineRegistry.INSTANCE.getTypeNameRes(type) == R.string.type_xiangqi ? new FairyEngine(FairyEngine.Variant.Xiangqi, 8, null)
                    : EngineRegistry.INSTANCE.createEngine(EngineRegistry.GameKind.Chess.getId(), (d, s, t, pv) -> { });
        }
        // The family follows the engine's class: UsiEngine is shogi, UciEngine is chess, and any
        // other engine, such as the FairyEngine, is xiangqi.
        family = engine instanceof UsiEngine ? VariantOptions.GameType.Shogi
                : engine instanceof UciEngine ? VariantOptions.GameType.Chess : VariantOptions.GameType.Xiangqi;
        // Maps option names to stored values; a name that is absent gives a null stored value,
        // which means the engine's own is used.
        Map<String, String> stored = VariantOptions.instance.getOptions(family);
        List<Option> list = new ArrayList<>();
        // Keys are option names and each value is the engine's full option line.
        for (Map.Entry<String, String> e : ((UciOptions) engine).getOptions().entrySet()) {
            String line = e.getValue();
            // The description starts at "type": "option name Hash type spin default 16 min 1 max
            // 512" gives "type spin default 16 min 1 max 512". Without " type ", indexOf gives -1
            // and the +1 makes it 0, so the whole line is kept.
            String description = line.substring(line.indexOf(" type ") + 1);
            Matcher value = defaultPattern.matcher(description);
            // A line with no default gives an empty engine value.
            String given = value.find() ? value.group(1) : "";
            list.add(new Option(e.getKey(), description, given, stored.get(e.getKey())));
        }
        ((ChessEngine) engine).quit();
        return list;
    }

    public void onOptionClicked(ChessView.EngineOption option) {
        ChessView view = getView();
        // The editor shows the stored value when there is one, otherwise the engine's default.
        if (view != null) view.showInfo(option.getName(), option.getDescription(), option.getValue());
    }

    /** Stores the value, which the engine gets when it starts. */
    public void setOption(String name, String value) {
        // Filed under the family of the engine read last.
        VariantOptions.instance.setOption(name, value, family);
        update(name, value);
    }

    /** Back to the engine's own value. */
    public void removeOption(String name) {
        VariantOptions.instance.removeOption(name, family);
        update(name, null);
    }

    /** Every option of the family back to the engine's own value. */
    public void reset() {
        // Each stored name goes through removeOption, so its row falls back to the engine's value
        // and the view refreshes once per name.
        for (String name : VariantOptions.instance.getOptions(family).keySet()) removeOption(name);
    }

    private void update(String name, String value) {
        for (Option option : options) {
            // A null value makes the row default again, and getValue then returns the engine's
            // value.
            if (option.name.equals(name)) option.stored = value;
        }
        ChessView view = getView();
        if (view != null) view.refresh();
    }

    /**
     * given is the engine's default from its option line; stored is the user's value or null when
     * none is stored.
     */
    private static final class Option implements ChessView.EngineOption {
        final String name;
        final String description;
        final String given;
        String stored;

        Option(String name, String description, String given, String stored) {
            this.name = name;
            this.description = description;
            this.given = given;
            this.stored = stored;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isDefault() {
            return stored == null;
        }

        @Override
        public String getValue() {
            return stored == null ? given : stored;
        }
    }
}
