package cab.shashki.app.ui.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.multiplayer2.FireGamePresenter;
import cab.shashki.app.ui.adapters.MessageAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import kotlin.Unit;

/** The chat of the online game being played: its messages, newest first, and a line to send one. */
public final class MessagesFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private GameMessagesPresenter presenter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        presenter = new GameMessagesPresenter(FireGamePresenter.store.getFireId());
        View view = getLayoutInflater().inflate(R.layout.messages_dialog, null);
        MessageAdapter adapter = new MessageAdapter(time -> Unit.INSTANCE);
        RecyclerView list = view.findViewById(R.id.messageList);
        list.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, true));
        list.setAdapter(adapter);
        disposables.add(presenter.messages().observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setMessages, Throwable::printStackTrace));
        EditText input = view.findViewById(R.id.messageInput);
        view.findViewById(R.id.sendMessage).setOnClickListener(v -> {
            if (input.length() > 0) {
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
        presenter.setActive(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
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
