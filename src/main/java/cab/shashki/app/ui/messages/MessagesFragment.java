/*
 * Shows a chat dialog for the game on the board, with one of two sources picked once when the
 * dialog is built. For a network game that is not a Fire game, the list arrives in local
 * broadcasts answered to the game's CMD_MP_PLAYER command, and a typed line is handed to the
 * engine. For any other game, GameMessagesPresenter streams the stored messages and sends through
 * the relay. onStart and onStop switch the presenter's active mark, and onDestroy ends the
 * subscriptions and the receiver.
 */
package cab.shashki.app.ui.messages;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.adapters.MessageAdapter;
import cab.shashki.app.ui.game.GamePresenter;
import cab.shashki.app.ui.game.ShashkiFragment;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;
import java.util.Collections;

import kotlin.Unit;

/**
 * The chat of the game being played: its messages, newest first, and a line to send one. Over
 * Bluetooth or Wi-Fi the game keeps them: the engine sends their list on CMD_MP_PLAYER and takes
 * a new one as its status.
 */
public final class MessagesFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private GameMessagesPresenter presenter;
    private GamePresenter game;
    private MessageAdapter adapter;
    /**
     * Only the network path registers this receiver. adapter and game are assigned before
     * registration, so both are set whenever it fires.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply carries the whole list as a JSON array of FireMessage, and it replaces
            // everything the adapter showed.
            if ("messages".equals(intent.getStringExtra("response"))) {
                adapter.setMessages(Arrays.asList(new Gson().fromJson(intent.getStringExtra("messages"), FireMessage[].class)));
            } else if (intent.hasExtra("request")) {
                // Any other broadcast with a request extra makes the dialog ask for the list
                // again.
                game.sendCommand("CMD_MP_PLAYER", 0, 0);
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        presenter = new GameMessagesPresenter(FireGamePresenter.store.getFireId());
        View view = getLayoutInflater().inflate(R.layout.messages_dialog, null);
        // A tap on a message does nothing here.
        adapter = new MessageAdapter(time -> Unit.INSTANCE);
        RecyclerView list = view.findViewById(R.id.messageList);
        // reverseLayout is true, so the first item of the list is drawn at the bottom.
        list.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, true));
        list.setAdapter(adapter);
        // Needs the game fragment under the tag ShashkiFragment in the same manager, as
        // MainActivity adds it. Without it, findFragmentByTag returns null and this line throws.
        game = ((ShashkiFragment) getParentFragmentManager().findFragmentByTag("ShashkiFragment")).getPresenter();
        GameEngine engine = game.getEngine().getOwner();
        // connection is true only for an engine whose game is a network game and not a Fire game.
        // It stays fixed for the dialog's life, and when it is true, engine is non-null for the
        // send handler.
        boolean connection = engine != null && EngineRegistry.INSTANCE.isNetworkGame(engine.getGameId()) && !EngineRegistry.INSTANCE.isFireGame(engine.getGameId());
        if (connection) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter("MainService.MP"));
            // The receiver is registered first, so the reply to this request cannot be missed.
            game.sendCommand("CMD_MP_PLAYER", 0, 0);
        } else {
            disposables.add(presenter.messages().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(adapter::setMessages, Throwable::printStackTrace));
        }
        EditText input = view.findViewById(R.id.messageInput);
        view.findViewById(R.id.sendMessage).setOnClickListener(v -> {
            // Empty input sends nothing on either path.
            if (input.length() > 0 && connection) {
                // The text becomes the engine status as a one-key JSON object, and then the same
                // command that requests the list is sent.
                engine.setEngineStatus(new Gson().toJson(Collections.singletonMap("message", input.getText().toString())));
                game.sendCommand("CMD_MP_PLAYER", 0, 0);
                input.setText("");
            } else if (input.length() > 0) {
                // The disposable is kept, so onDestroy disposes it together with the message
                // stream.
                disposables.add(presenter.send(input.getText().toString()));
                input.setText("");
            }
        });
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.setActive(true);
    }

    @Override
    public void onStop() {
        // Off screen, pushed messages of this game are no longer held back.
        presenter.setActive(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ends the stored-message stream and any send still under way.
        disposables.dispose();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {
        }

        public MessagesFragment getInstance() {
            return new MessagesFragment();
        }
    }
}
