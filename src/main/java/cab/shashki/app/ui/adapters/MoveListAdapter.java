/*
 * Backs the move bar of a game screen: refreshMoves fills it from the host's enabled moves,
 * shortens their labels where the starting file still tells moves apart, and puts an undo or
 * message button at position 0. showDeleteItems switches to a delete mode whose rows are a delete
 * icon followed by piece images. Every tap goes through selectItem, which records the selected
 * position and calls the matching Host method, and both list builders end with that call so the
 * list redraws with a fresh selection. Label shortening groups moves by destination square in
 * Check entries that hold the sum and the bitwise OR of starting-file bits.
 */
package cab.shashki.app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.pieces.PieceImageLoader;
import cab.shashki.app.pieces.PieceMap;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Для прорисовки и работой со списком возможных ходов в игре
 */
public final class MoveListAdapter extends RecyclerView.Adapter<MoveListAdapter.ItemHolder> {
    /**
     * Обёртка над возможными данными в списке (константы, ходы, ...)
     *
     * @param text      текст хода
     * @param alias     сокращённая подпись хода
     * @param drawable  изображение в списке
     * @param button    действие при нажатии; -1 - обычный элемент
     */
    public static final class Item {
        /**
         * Возможные стандартные действия списка
         */
        static final int DO_ASK = 0, DO_ACCEPT = 1;
        /**
         * Move notation shown in the list; null for button and image items, which hides the label.
         */
        private final String text;
        /**
         * Shortened label set by the label methods; when present it is shown instead of text, and
         * it is the only field that can change after construction.
         */
        private String alias;
        private final Drawable drawable;
        /**
         * DO_ASK or DO_ACCEPT for the first-row button; -1 for any item made by a constructor
         * without a button argument, such as moves and piece images.
         */
        private final int button;

        public Item(Drawable drawable, int button) {
            this(null, null, drawable, button);
        }

        /**
         * Builds an image-only item with no button action, as used for the delete-mode rows.
         */
        public Item(Drawable drawable) {
            this(null, null, drawable);
        }

        public Item() {
            this(null, null, null);
        }

        public Item(String text, String alias, Drawable drawable) {
            this(text, alias, drawable, -1);
        }

        public Item(String text, String alias, Drawable drawable, int button) {
            this.text = text;
            this.alias = alias;
            this.drawable = drawable;
            this.button = button;
        }

        public int getButton() {
            return button;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public String getText() {
            return text;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Item)) return false;
            Item item = (Item) other;
            return Intrinsics.areEqual(text, item.text) &&
                    Intrinsics.areEqual(alias, item.alias) &&
                    Intrinsics.areEqual(drawable, item.drawable) &&
                    button == item.button;
        }

        @Override
        public int hashCode() {
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + (alias != null ? alias.hashCode() : 0);
            result = 31 * result + (drawable != null ? drawable.hashCode() : 0);
            result = 31 * result + button;
            return result;
        }

        @Override
        public String toString() {
            return "ImagedText(text=" + text +
                    ", alias=" + alias +
                    ", drawable=" + drawable +
                    ", btn=" + button + ')';
        }
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;

        public ItemHolder(View view) {
            super(view);
            this.label = view.findViewById(R.id.label);
            // checkNotNull throws at once if the row layout lacks the view, rather than failing
            // later in bind.
            Intrinsics.checkNotNull(this.label);
            this.icon = view.findViewById(R.id.image);
            Intrinsics.checkNotNull(this.icon);
        }

        /**
         * Hides the label for items without text and the icon for items without a drawable, so a
         * row shows only what its item has; the alias wins over the full text.
         */
        public void bind(Item item) {
            if (item.getText() != null) {
                label.setText(item.getAlias() != null ? item.getAlias() : item.getText());
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
            if (item.getDrawable() != null) {
                icon.setImageDrawable(item.getDrawable());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param context нужен для работы со списком и элементами
     * @param owner   владелец списка - источник данных и обработчик действий
     */
    public MoveListAdapter(Context context, Host owner) {
        this.context = context;
        this.owner = owner;
    }

    /**
     * Сокращение подписей ходов с дефисом: из текста убираются символы с 1 по 3
     *
     * @param map проверки ходов по полям назначения
     */
    private void applyPrefixLabels(HashMap<String, Check> map) {
        // When every move has its own map entry, each destination occurs once, so every move can
        // drop the two characters after the starting file: "c3-d4" becomes "cd4".
        if (map.size() == itemList.size()) {
            for (Item item : itemList)
                item.alias = item.getText() == null ? null : item.getText().substring(0, 1) + item.getText().substring(3);
        } else {
            for (Item item : itemList) {
                // Destination square of a hyphen move, such as "d4" in "c3-d4".
                String part36 = item.getText() == null ? null : item.getText().substring(3, 5);
                if (part36 == null) continue;
                Check check = map.get(part36);
                // sum equals or only when no starting file repeats for this destination: c3-d4 and
                // e3-d4 give bits 4 and 16, sum 20 and or 20, so both shorten to "cd4" and "ed4";
                // c3-d4 and c5-d4 give sum 8 but or 4, so both keep their full text.
                if (check != null && check.sum == check.or) {
                    item.alias = item.getText().substring(0, 1) + item.getText().substring(3);
                }
            }
        }
    }

    /**
     * Сокращение подписей ходов без дефиса до поля назначения
     *
     * @param map проверки ходов по полям назначения
     */
    private void applyMiddleLabels(HashMap<String, Check> map) {
        // With every destination unique, the destination alone names the move: "c3d4" becomes
        // "d4".
        if (map.size() == itemList.size()) {
            for (Item item : itemList)
                item.alias = item.getText() == null ? null : item.getText().substring(2, 4);
        } else {
            for (Item item : itemList) {
                // Five-character texts, flagged isCapture, are labeled by their last three
                // characters and skip the map check.
                boolean isCapture = item.getText() != null && item.getText().length() == 5;
                String part36 = isCapture ? item.getText().substring(2) : item.getText() == null ? null : item.getText().substring(2, 4);
                if (part36 == null) continue;
                if (!isCapture) {
                    Check check = map.get(part36);
                    // Destinations reached twice from the same starting file keep their full text.
                    if (check == null || check.sum != check.or) continue;
                    // Several starting files reach this destination, so the file letter is kept:
                    // "c3d4" and "e3d4" become "cd4" and "ed4", while a lone move to a square gets
                    // just "d4".
                    if (!isPower2(check.sum)) {
                        part36 = item.getText().substring(0, 1) + item.getText().substring(2);
                    }
                }
                item.alias = part36;
            }
        }
    }

    /**
     * В битовом массиве определим, является ли бит единственным включённым
     *
     * @param bits целое, которое будем проверять
     * @return удовлетворяет ли оно условиям
     */
    private boolean isPower2(int bits) {
        // Negating bits and AND-ing with it isolates the lowest set bit, which equals bits only
        // when one bit is set or bits is 0. For 16 it gives 16, true; for 20 (binary 10100) it
        // gives 4, false.
        return ((~bits + 1 & bits) == bits);
    }

    /**
     * Выбор элемента списка: в режиме удаления передаёт номер фигуры, иначе выполняет действие кнопки или ход
     *
     * @param position    позиция в списке
     */
    private void selectItem(int position, Item item) {
        // selected keeps the tapped position for highlighting; button taps reset it to -1.
        selected = position;

        if (deleteMode) {
            // Position 0 is the delete icon, so piece rows map to host indices from 0 and the icon
            // itself gives -1.
            owner.deleteItem(position - 1);
        } else {
            try {
                if (item != null && item.getButton() == Item.DO_ASK) {
                    selected = -1;
                    owner.undoMove();
                    // Button actions return before notifyDataSetChanged, so the list is not
                    // redrawn here.
                    return;
                } else if (item != null && item.getButton() == Item.DO_ACCEPT) {
                    selected = -1;
                    owner.sendMessage();
                    return;
                } else if (item != null && item.getText() != null) {
                    owner.selectMove(item.getText());
                }
            } catch (Exception e) {
                // Exceptions thrown by the host are printed and dropped, and the list is still
                // redrawn.
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Заполняет список возможными ходами и кнопкой отмены хода или сообщения, сокращает подписи ходов
     */
    public void refreshMoves() {
        // Leaving delete mode first lets the closing selectItem call treat position -1 as a plain
        // selection reset.
        deleteMode = false;
        itemList.clear();
        // After game over no moves are listed, leaving only the button added below.
        if (!owner.isGameOver())
            synchronized (owner.getPossibleMoves()) {
                Iterable<DeviceInfoFormatter.Move> temp = owner.getPossibleMoves();
                List<DeviceInfoFormatter.Move> moves = new ArrayList<>();
                for (DeviceInfoFormatter.Move e : temp) if (e.isEnabled()) moves.add(e);

                for (DeviceInfoFormatter.Move m : moves) itemList.add(new Item(m.getNotation(), null, null));
            }

        HashMap<String, Check> map = new HashMap<>();

        // Labels are shortened only when the first move's text is not two characters long, has no
        // colon and does not match the notation pattern, and the game type is none of the four
        // listed; the first move alone decides the format for the whole list.
        if (!itemList.isEmpty() && !(
                itemList.get(0).getText() != null && itemList.get(0).getText().length() == 2
                        || itemList.get(0).getText() != null && itemList.get(0).getText().contains(":")
                        || itemList.get(0).getText() != null && DeviceInfoFormatter.Companion.getNotationPattern().matches(itemList.get(0).getText()))
                && !ArraysKt.contains(new Integer[]{R.string.type_xiangqi, R.string.type_shogi, R.string.type_janggi, R.string.type_makruk}, owner.getGameType())) {
            boolean isStandardMove = itemList.get(0).getText() != null && itemList.get(0).getText().contains("-");
            // The destination starts after "c3-" in hyphen notation and after "c3" otherwise.
            int start = isStandardMove ? 3 : 2;
            for (Item item : itemList) {
                String move = item.getText();
                if (move == null) continue;
                String key = move.substring(start, start + 2);
                Check check = map.get(key);
                if (check == null) check = new Check();

                // One bit per starting file letter, counted from 'a': 'c' gives 1 << 2 = 4.
                int bit = 1 << ((move.charAt(0) - 'a'));

                // Adding and OR-ing the same bit differ only when a file letter repeats for this
                // destination, which the label methods detect as sum != or.
                check.sum += bit;
                check.or |= bit;
                map.put(key, check);
            }
            if (isStandardMove) applyPrefixLabels(map);
            else applyMiddleLabels(map);
        }

        if (owner.isAwaitingAnswer()) {
            // The button goes to position 0, so every move item shifts one position down.
            itemList.add(0, new Item(ContextCompat.getDrawable(context, R.drawable.ic_message), Item.DO_ACCEPT));
        } else {
            itemList.add(0, new Item(ContextCompat.getDrawable(context, R.drawable.ic_action_undo), Item.DO_ASK));
        }
        // Clears the selection and redraws the whole list without calling the host.
        selectItem(-1, null);
    }

    /**
     * Включение режима удаления фигур, вывод их образов
     */
    public void showDeleteItems() {
        deleteMode = true;
        itemList.clear();
        // The delete icon takes position 0, where a long press deletes all pieces; each later row
        // is one piece image.
        itemList.add(new Item(ContextCompat.getDrawable(context, R.drawable.ic_delete)));

        for (Drawable item : PieceImageLoader.INSTANCE.getDrawables(context, owner.getGame()))
            itemList.add(new Item(item));

        // Marks the delete icon as selected and, since delete mode is on, also calls
        // deleteItem(-1) on the host before redrawing.
        selectItem(0, null);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup v, int x) {
        // Inflates with the adapter's stored context rather than the parent's.
        View rowView = LayoutInflater.from(context).inflate(R.layout.spinner_item, v, false);
        return new ItemHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
        final Item o = itemList.get(position);

        holder.bind(o);
        // Highlights only the row at the selected position; -1 highlights none.
        holder.itemView.setSelected(position == selected);

        // Listeners capture the bound position and item, which stay in step because every rebuild
        // of itemList ends in a full redraw.
        holder.itemView.setOnClickListener(view -> selectItem(position, o));
        holder.itemView.setOnLongClickListener(view -> {
            if (position == 0 && deleteMode) {
                owner.deleteAll();
                return true;
            }
            // Returning false leaves long presses on other rows, or outside delete mode,
            // unhandled.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public int getSelectedPosition() {
        return selected;
    }

    /**
     * Выбранная позиция в списке
     */
    private int selected = -1;

    /**
     * Все возможные действия с ходами
     */
    private final List<Item> itemList = new ArrayList<>();

    /**
     * Владелец списка
     */
    private final Host owner;

    /**
     * Включён ли режим удаления фигур
     */
    private boolean deleteMode;

    /**
     * Нужен для создания элементов списка и загрузки изображений
     */
    private final Context context;

    /**
     * Сумма и битовое ИЛИ вертикалей, с которых ходят на одно поле
     */
    private static final class Check {
        /**
         * Empty entry that refreshMoves fills one starting-file bit at a time.
         */
        Check() {
        }

        Check(int sum, int or) {
            this.sum = sum;
            this.or = or;
        }

        /**
         * sum adds each starting-file bit and or combines them; the two stay equal while no bit
         * has been added twice.
         */
        int sum, or;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Check)) return false;
            Check check = (Check) other;
            return sum == check.sum && or == check.or;
        }

        @Override
        public int hashCode() {
            return sum * 31 + or;
        }

        @Override
        public String toString() {
            return "Check(sum=" + sum + ", or=" + or + ")";
        }
    }

    /**
     * Интерфейс для владельца списка ходов
     */
    public interface Host {
        /**
         * Показывать ли кнопку сообщения вместо кнопки отмены
         */
        boolean isAwaitingAnswer();

        /**
         * Удалить все фигуры игры
         */
        void deleteAll();

        /**
         * Вариант игры
         */
        int getGameType();

        /**
         * Текущая игра
         */
        PieceMap getGame();

        /**
         * Игра окончена (отрисовываем пустой список)
         */
        boolean isGameOver();

        /**
         * Возможные ходы
         */
        Iterable<DeviceInfoFormatter.Move> getPossibleMoves();

        /**
         * Отменить ход
         */
        boolean undoMove();

        /**
         * Нажата кнопка сообщения
         */
        void sendMessage();

        /**
         * Выполнить ход
         */
        void selectMove(String move);

        /**
         * Удалить фигуру
         */
        void deleteItem(int position);
    }
}
