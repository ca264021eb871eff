/*
 * Shows chat messages in a RecyclerView, picking an incoming or outgoing layout from each
 * message's state and showing its time as hours and minutes. The message time also serves as the
 * stable item ID. Binding a message in state 3 reports its time to the read callback. The state
 * also picks the status icon: a clock for 0, a check for 1 and 2, and no icon for any other state.
 */
package cab.shashki.app.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.db.game.FireMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Shared holder for both layouts, each of which must provide the state, message and time
     * views.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView stateView;
        private final TextView messageView;
        private final TextView timeView;

        public MessageViewHolder(View view) {
            super(view);
            stateView = view.findViewById(R.id.state);
            messageView = view.findViewById(R.id.message);
            timeView = view.findViewById(R.id.time);
        }

        public final TextView getMessageView() {
            return messageView;
        }

        public final ImageView getStateView() {
            return stateView;
        }

        public final TextView getTimeView() {
            return timeView;
        }
    }

    /**
     * Adds nothing to its parent; the subclass only marks a holder built from the incoming layout,
     * just as the outgoing subclass marks the other layout.
     */
    public static final class IncomingMessageViewHolder extends MessageViewHolder {
        public IncomingMessageViewHolder(View view) {
            super(view);
        }
    }

    public static final class OutgoingMessageViewHolder extends MessageViewHolder {
        public OutgoingMessageViewHolder(View view) {
            super(view);
        }
    }

    private final Function1<Long, Unit> readListener;
    private final List<FireMessage> messages;
    private final SimpleDateFormat timeFormat;

    public MessageAdapter(Function1<? super Long, Unit> readListener) {
        this.readListener = (Function1<Long, Unit>) readListener;
        // Stable IDs must be enabled before the adapter is attached, which this constructor call
        // ensures. The IDs themselves come from getItemId.
        setHasStableIds(true);
        messages = new ArrayList<>();
        // A 24-hour pattern such as "14:05", in the default locale and time zone.
        timeFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        final FireMessage message = messages.get(position);
        holder.getMessageView().setText(message.getMessage());
        // The time is read as milliseconds since the epoch, as the Date constructor expects.
        holder.getTimeView().setText(timeFormat.format(new Date(message.getTime())));
        // This runs on every bind, so the callback can get the same time more than once as the row
        // scrolls back into view or the list is reset.
        if (message.getState() == 3) {
            readListener.invoke(message.getTime());
        }
        final ImageView stateView = holder.getStateView();
        switch (message.getState()) {
            case 0:
                stateView.setImageResource(R.drawable.ic_clock);
                break;
            case 1:
            case 2:
                stateView.setImageResource(R.drawable.ic_ok);
                break;
            default:
                // Resource 0 clears the image, so a recycled row does not keep an earlier
                // message's icon.
                stateView.setImageResource(0);
                break;
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final MessageViewHolder holder;
        // viewType 1 comes from getItemViewType for states 2 and up. Any other value inflates the
        // outgoing layout.
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.message_in, parent, false);
            holder = new IncomingMessageViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.message_out, parent, false);
            holder = new OutgoingMessageViewHolder(v);
        }
        return holder;
    }

    public final void setMessages(List<FireMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Two messages with the same time would share an ID, so times are expected to be distinct
        // within the list.
        return messages.get(position).getTime();
    }

    // States 2 and above use the incoming layout
    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getState() >= 2 ? 1 : 0;
    }
}
