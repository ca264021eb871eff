package cab.shashki.app.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.net.nsd.NsdServiceInfo;

import cab.shashki.app.R;
import cab.shashki.app.pieces.PieceMap;
import cab.shashki.app.ui.custom.board.PieceRules;
import kotlin.text.Regex;

/**
 * Reads position strings and move notations into board squares ("a1" to "p16").
 */
public final class DeviceInfoFormatter {
    public static final DeviceInfoFormatter INSTANCE = new DeviceInfoFormatter();
    public static final Companion Companion = new Companion();
    private static final Pattern SQUARE = Pattern.compile("[a-p]1[0-6]|[a-p][0-9]|\\d+");
    private static final String PLAIN = "PLNSBRplnsbr";
    private static final String PROMOTED = "AITMHDaitmhd";

    private DeviceInfoFormatter() {
    }

    /** The 32 dark squares in the order of a 32-cell position string, b8 first and g1 last. */
    public static List<String> squares() {
        return darkSquares(8);
    }

    public static String formatTime(int seconds, boolean hours) {
        return hours ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Dark squares (a1 is dark) of a side x side board, row by row from the top. */
    private static List<String> darkSquares(int side) {
        ArrayList<String> squares = new ArrayList<>();
        for (int row = 0; row < side; row++)
            for (int file = (side - row + 1) % 2; file < side; file += 2)
                squares.add((char) ('a' + file) + String.valueOf(side - row));
        return squares;
    }

    /**
     * Pieces of a position: FEN-like ranks ("rnbqkbnr/pppppppp/8/..."), square lists ("b8:b,...,w"
     * or "1:b,...,w" with towers) or one character per cell ('.' or 'e' empty) for 32, 50 or 72
     * dark squares or 36 or 64 squares.
     */
    public List<PieceRules.Piece> piecesAt(String position, PieceMap collection) {
        ArrayList<PieceRules.Piece> pieces = new ArrayList<>();
        if (position.contains("/")) {
            String[] ranks = position.split(" ")[0].split("\\[")[0].split("/");
            for (int row = 0; row < ranks.length; row++) {
                int file = 0, skip = 0;
                boolean promoted = false;
                for (char c : ranks[row].toCharArray()) {
                    if (Character.isDigit(c)) {
                        skip = skip * 10 + c - '0';
                        continue;
                    }
                    file += skip;
                    skip = 0;
                    if (c == '+') {
                        promoted = true;
                        continue;
                    }
                    if (promoted && PLAIN.indexOf(c) >= 0) c = PROMOTED.charAt(PLAIN.indexOf(c));
                    promoted = false;
                    int kind = collection.indexOfPiece(c);
                    if (kind >= 0)
                        pieces.add(new PieceRules.BoardPiece((char) ('a' + file) + String.valueOf(ranks.length - row), kind));
                    file++;
                }
            }
        } else if (position.contains(":")) {
            List<String> laska = darkSquares(7);
            for (String entry : position.split(",")) {
                String[] parts = entry.split(":");
                if (parts.length != 2) continue;
                String square = Character.isDigit(parts[0].charAt(0)) ? laska.get(Integer.parseInt(parts[0]) - 1) : parts[0];
                pieces.add(new PieceRules.BoardPiece(square, parts[1]));
            }
        } else {
            String cells = position.length() == 51 ? position.substring(1) : position;
            int count = cells.length() & ~1;
            List<String> squares;
            if (count == 32 || count == 50 || count == 72) {
                squares = darkSquares((int) Math.round(Math.sqrt(count * 2)));
            } else {
                int side = (int) Math.round(Math.sqrt(count));
                squares = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    squares.add((char) ('a' + i % side) + String.valueOf(side - i / side));
            }
            for (int i = 0; i < count; i++) {
                char c = cells.charAt(i);
                int kind = c == '.' || c == 'e' ? -1 : collection.indexOfPiece(c);
                if (kind >= 0) pieces.add(new PieceRules.BoardPiece(squares.get(i), kind));
            }
        }
        return pieces;
    }

    /** The board square of an engine square ("22" on a 10x10 board is "e6"; "c3" stays "c3"). */
    public String formatMove(String step, int gameType) {
        List<String> squares = new Move(step, gameType, true).getSquares();
        return squares.isEmpty() ? step : squares.get(0);
    }

    /**
     * A position of the pieces in the shape piecesAt reads: FEN ranks and the side to move when a
     * piece stands on a light square, else one character per dark square and the side to move
     * (first and in capitals on a 10x10 board, as the draughts engines write them).
     */
    public String toPosition(boolean player, int gameType, Iterable<? extends PieceRules.Piece> pieces, PieceMap collection) {
        int side = gameType == R.string.type_canadian || gameType == R.string.type_malaysian || gameType == R.string.type_sri ? 12
                : gameType == R.string.type_international || gameType == R.string.type_killer || gameType == R.string.type_bt
                || gameType == R.string.type_frisian || gameType == R.string.type_antidraughts ? 10 : 8;
        char[][] cells = new char[side][side];
        boolean light = false;
        for (PieceRules.Piece piece : pieces) {
            if (piece instanceof PieceRules.BoardPiece && !((PieceRules.BoardPiece) piece).isActive()) continue;
            int file = piece.getPosition().charAt(0) - 'a', rank = Integer.parseInt(piece.getPosition().substring(1)) - 1;
            if (file < 0 || file >= side || rank < 0 || rank >= side) continue;
            if (piece.getKind() >= 0 && piece.getKind() < collection.getPieces().length())
                cells[side - 1 - rank][file] = collection.getPieces().charAt(piece.getKind());
            light |= (file + rank) % 2 == 1;
        }
        StringBuilder position = new StringBuilder();
        if (light) {
            for (int row = 0; row < side; row++) {
                int empty = 0;
                for (int file = 0; file < side; file++) {
                    char c = cells[row][file];
                    if (c == 0) empty++;
                    else {
                        if (empty > 0) position.append(empty);
                        position.append(c);
                        empty = 0;
                    }
                }
                if (empty > 0) position.append(empty);
                if (row < side - 1) position.append('/');
            }
            return position.append(player ? " w" : " b").toString();
        }
        if (side == 10) position.append(player ? 'W' : 'B');
        for (String square : darkSquares(side)) {
            char c = cells[side - Integer.parseInt(square.substring(1))][square.charAt(0) - 'a'];
            position.append(c != 0 ? c : side == 10 ? 'e' : '.');
        }
        return side == 10 ? position.toString() : position.append(player ? 'w' : 'b').toString();
    }

    public static final class Companion {
        private final Regex notationPattern = new Regex("\\d+([-:x]\\d+)+");

        /** Moves written with square numbers, such as "22-18" or "27x18x9". */
        public Regex getNotationPattern() {
            return notationPattern;
        }
    }

    /**
     * A move as its notation and the squares it passes ("c3:e5:g7", "e2e4", "e7e8q", "22-18").
     * Square numbers count the dark squares of a 10x10 board from the top.
     */
    public static final class Move {
        private final String notation;
        private final List<String> squares = new ArrayList<>();
        private boolean enabled = true;
        // a selection on the board deactivates the moves of other pieces; the engine's move stays active
        private boolean active = true;

        public Move(String notation, int gameType, boolean player) {
            this.notation = notation;
            Matcher m = SQUARE.matcher(notation);
            List<String> numbered = darkSquares(10);
            while (m.find()) {
                String s = m.group();
                squares.add(Character.isDigit(s.charAt(0)) ? numbered.get(Integer.parseInt(s) - 1) : s);
            }
        }

        public String getNotation() {
            return notation;
        }

        public List<String> getSquares() {
            return squares;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    /** A device found for a game over Bluetooth or Wi-Fi, as a name and an address. */
    public static final class DeviceInfo {
        private final String name;
        private final String address;

        public DeviceInfo(String name, String address) {
            this.name = name;
            this.address = address;
        }

        @SuppressLint("MissingPermission")
        public static DeviceInfo fromBluetoothDevice(BluetoothDevice device) {
            return new DeviceInfo(device.getName() == null ? device.getAddress() : device.getName(), device.getAddress());
        }

        /** A service not yet resolved has no host, so its name stands for the address. */
        public static DeviceInfo fromNsdService(NsdServiceInfo service) {
            return new DeviceInfo(service.getServiceName(), service.getHost() == null ? service.getServiceName()
                    : service.getHost().getHostAddress() + ":" + service.getPort());
        }

        public String getAddress() {
            return address;
        }

        @Override
        public String toString() {
            return name + "\n" + address;
        }
    }
}
