package app.engine.bridge;

import android.content.res.AssetManager;

import chess.engine.Moves;
import chess.engine.Position;
import chess.engine.core.book.Book;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Opening book read from an asset file of entries holding a position hash,
 * a move, a weight and a learn value. Book moves are picked at random by weight.
 */
public final class OpeningBook implements Book {
    /**
     * Moves and weights are parallel lists, filled by loadBook() for one position at a time.
     */
    private final AssetManager assetManager;
    private final String bookName;
    private final Random random;
    private List<Integer> moves = new ArrayList<>();
    private List<Integer> weights = new ArrayList<>();

    private long totalWeight;

    /**
     * Construct opening book class instance.
     *
     * @param bookName Holds book asset file name.
     * @param assetManager Holds instance of {@link AssetManager} the book is read with.
     */
    public OpeningBook(String bookName, AssetManager assetManager) {
        this.bookName = bookName;
        this.assetManager = assetManager;
        random = new Random();
    }

    /**
     * Returns opening move(if exists).
     *
     * @param pos Position
     * @return Opening move or 0
     */
    @Override
    public int getBookMove(Position pos) {
        loadBook(pos);
        // Picks a point in [0, totalWeight) and subtracts weights in order until the point is used
        // up. With no entries, totalWeight is 0, the loop does nothing and 0 is returned.
        long stop = (long) (random.nextFloat() * totalWeight);
        int index = 0;
        int size = moves.size();
        while (index < size) {
            stop -= weights.get(index++);
            if (stop <= 0) {
                return moves.get(index - 1);
            }
        }
        // No such opening move exists.
        return 0;
    }

    // bits 6-8 and 9-11 hold the source square, 0-2 and 3-5 the target, 12-14 the promotion piece
    private String decodeMove(int m) {
        StringBuilder move = new StringBuilder();
        move.append((char) (((m >> 6) & 7) + 97))
                .append(((m >> 9) & 7) + 1)
                .append((char) ((m & 7) + 97))
                .append(((m >> 3) & 7) + 1);
        if (((m >> 12) & 7) != 0) {
            int promo = (m >> 12) & 7;
            move.append("nbrq".charAt(promo - 1));
        }
        return move.toString();
    }

    /**
     * Collects the book moves and their weights for given position.
     *
     * @param pos Position holds chess board.
     */
    public void loadBook(Position pos) {
        // Cleared on every call, so the lists hold entries only for the position passed in.
        this.totalWeight = 0;
        moves.clear();
        weights.clear();
        long hash = pos.key();
        // Each entry is 16 bytes: an 8-byte hash, a 2-byte move, a 2-byte weight and a 4-byte
        // learn value.
        try (DataInputStream dataInputStream = new DataInputStream(
                    new BufferedInputStream(assetManager.open(bookName)))) {
            boolean eof = false;
            // The loop ends only when readLong() throws at the end of the asset.
            for (; !eof ;) {
                long bookHash = dataInputStream.readLong();
                if (bookHash == hash) {
                    short move = dataInputStream.readShort();
                    int weight = dataInputStream.readUnsignedShort();
                    int learn = dataInputStream.readInt();
                    String smove = decodeMove(move);
                    int pmove = Moves.parseSan(pos, smove, true);
                    // Entries whose move is illegal in this position are dropped, and their weight
                    // is not added to the total.
                    if (pos.legalMove(pmove) != 0) {
                        moves.add(pmove);
                        weights.add((int) weight);
                        totalWeight += weight;
                    }
                }
                else {
                    // skip move, weight and learn value
                    dataInputStream.skipBytes(8);
                }
            }
        }
        catch (Exception e) {
            // reading ends at the end of the asset or on any error
        }
    }

}
