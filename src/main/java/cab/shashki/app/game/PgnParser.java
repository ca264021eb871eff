/*
 * Reads PGN text from a byte stream and turns it into a series of PgnGame objects, each holding
 * header tags and a tree of Node objects for moves, comments, results and nested variations.
 * parseGames wraps the input and returns a Flowable whose subscription runs emitGames, which calls
 * parseGame again and again on the same pushback stream until it yields null. parseGame is a
 * byte-at-a-time state machine that switches between a tag section and a movetext section. It
 * relies on one byte of pushback to hand the first byte of the next game back to the following
 * call.
 */
package cab.shashki.app.game;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parser for PGN format.
 */
public final class PgnParser {
    /**
     * The constructor is private, so this is the one instance whose monitor guards readToken and
     * the static outputBuffer.
     */
    public static final PgnParser INSTANCE = new PgnParser();

    /**
     * Scratch buffer reused by readToken across calls and streams; because it is static, readToken
     * is synchronized.
     */
    private static final ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

    private PgnParser() {
        // singleton
    }

    /**
     * Accepts ASCII letters, digits, '-' and ':'; the exclusive bounds '[', '{' and ':' are the
     * characters just after 'Z', 'z' and '9'. Move text such as "22-18" or "c3:e5" is built from
     * these, so a token starting with one is read as a move and its trailing non-symbol characters
     * are split off as an annotation.
     */
    private boolean isSymbolChar(char ch) {
        return ('A' <= ch && ch < '[')
                || ('a' <= ch && ch < '{')
                || ('0' <= ch && ch < ':')
                || ch == '-'
                || ch == ':';
    }

    /**
     * @return Flowable that will emit games as they are loaded.
     */
    public Flowable<PgnGame> parseGames(final InputStream pgn, final int gameType) {
        // One byte of pushback is enough because parseGame only ever unreads the byte it has just
        // read; buffering avoids a separate underlying read for every byte.
        final PushbackInputStream stream = new PushbackInputStream(new BufferedInputStream(pgn), 1);

        // Nothing is read until subscription; parsing then runs on the thread that subscribes, and
        // BUFFER queues every game if downstream is slower.
        return Flowable.create(emitter -> emitGames(stream, gameType, emitter), BackpressureStrategy.BUFFER);
    }

    /**
     * Parses one game from the current stream position. It returns null when no moves follow or
     * when a move number is non-numeric or out of sequence. Parsing stops at end of input, at an
     * exception, or at a '[' seen after moves; that '[' is pushed back so the next call starts
     * with its tags. The root of the returned variations is the main line, with nested variations
     * stored inside it as NodeVariation nodes.
     */
    private PgnGame parseGame(final PushbackInputStream stream, final int gameType) {
        final PgnGame game = new PgnGame();

        game.setGameType(gameType);

        // Stack of open variations with root at the bottom; variation always refers to its last
        // element, the one currently being filled.
        final LinkedList<NodeVariation> variations = new LinkedList<>();
        final NodeVariation root = new NodeVariation();

        variations.add(root);

        // sb collects the current movetext token, one char per byte; bs collects raw comment bytes
        // so they can be decoded as UTF-8 at the closing brace.
        final StringBuilder sb = new StringBuilder();
        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
        NodeVariation variation = root;
        NodeMove lastMove = null;
        char ch;
        int b = 0;
        // Starts in the tag section; the first non-whitespace byte other than '[' switches to
        // movetext.
        boolean isTags = true;
        boolean isComment = false;

        while (b != -1) {
            try {
                b = stream.read();
                ch = (char) b;

                if (isTags) {
                    if (ch == '[') { // tag section
                        // The '[' is already consumed, so for [Event "Cup"] the name is "Event "
                        // trimmed to "Event", the value is "Cup", and skipUntil then drops the
                        // rest through ']'.
                        String tagName = StringsKt.trim((CharSequence) readToken(stream, '"')).toString();
                        String tagValue = readToken(stream, '"');

                        // Empty, "?" and "-" values are treated as absent, so the field stays null
                        // and the tag is not added to the extra tags map either.
                        if (!"".equals(tagValue) && !"?".equals(tagValue) && !"-".equals(tagValue)) {
                            // Names match case-insensitively; Locale.ROOT keeps lowercasing
                            // independent of the device locale.
                            switch (tagName.toLowerCase(Locale.ROOT)) {
                                case "white":
                                    game.setWhite(tagValue);
                                    break;

                                case "black":
                                    game.setBlack(tagValue);
                                    break;

                                case "opening":
                                    game.setOpening(tagValue);
                                    break;

                                case "result":
                                    game.setResult(tagValue);
                                    break;

                                case "date":
                                    game.setDate(tagValue);
                                    break;

                                case "event":
                                    game.setEvent(tagValue);
                                    break;

                                case "round":
                                    game.setRound(tagValue);
                                    break;

                                case "site":
                                    game.setSite(tagValue);
                                    break;

                                case "gametype":
                                    // Only the part before the first comma is parsed, so "20,x"
                                    // gives 20. A non-numeric value throws, and the catch below
                                    // then stops parsing before any moves are read, so parseGame
                                    // returns null.
                                    game.setGameType(Integer.parseInt(tagValue.split(",")[0]));
                                    break;

                                case "fen":
                                    game.setFen(tagValue);
                                    break;

                                default:
                                    // Any other tag keeps its case-sensitive name in the
                                    // insertion-ordered map; a repeated name overwrites the
                                    // earlier value.
                                    game.getTags().put(tagName, tagValue);
                                    break;
                            }
                        }

                        skipUntil(stream, ']');
                        continue;
                    }

                    if (CharsKt.isWhitespace(ch)) {
                        continue;
                    }

                    // Pushes the first movetext byte back so the movetext branch sees it on the
                    // next iteration.
                    stream.unread(b);
                    isTags = false;
                    continue;
                }

                boolean parse = false;

                // Inside braces every byte, including '(' and '[', is literal comment text until
                // '}'.
                if (isComment) {
                    if (ch == '}') {
                        // The comment becomes a node of the innermost variation, placed after
                        // whatever move preceded it.
                        variation.getNodes().add(new NodeComment(bs.toString("utf-8")));
                        bs.reset();
                        isComment = false;
                        continue;
                    }

                    bs.write(b);
                    continue;
                }

                // Setting parse flushes any token already in sb, so "22-18{good}" records the move
                // before the comment begins.
                if (ch == '{') {
                    parse = true;
                    isComment = true;
                } else if (CharsKt.isWhitespace(ch)) {
                    // Whitespace only ends a token; a run of whitespace adds nothing because sb is
                    // then empty.
                    if (sb.length() > 0) {
                        parse = true;
                    }
                } else if (ch == '.') { // move number
                    // sb holds the digits before the dot, such as "12" in "12." or "12...". All
                    // consecutive dots are consumed and the byte after them is pushed back.
                    while (b == '.') {
                        b = stream.read();
                    }

                    stream.unread(b);
                    final Integer moveNumber = StringsKt.toIntOrNull(sb.toString());

                    if (moveNumber == null) {
                        return null;
                    }

                    // A number must repeat the current variation's number or advance it by one:
                    // "3." then "3..." passes, while "3." then "5." returns null. That null also
                    // ends emitGames, so no later games in the stream are emitted.
                    if (moveNumber != variation.getMoveNumber() && moveNumber != variation.getMoveNumber() + 1) {
                        return null;
                    }

                    variation.setMoveNumber(moveNumber);
                    sb.setLength(0);
                } else if (ch == '(' || ch == ')' || b == -1) {
                    // '(', ')' and end of input close the pending token. The push or pop below
                    // runs after the token is stored, so the token stays in the outer line.
                    parse = true;
                } else if (ch == '[') { // start of the next tag section
                    // A '[' in movetext starts the next game's tags if this game already has
                    // moves; otherwise tag parsing resumes for this game.
                    stream.unread(b);

                    if (root.nodeCount() != 0) {
                        game.setVariations(root);
                        return game;
                    }

                    isTags = true;
                } else {
                    sb.append(ch);
                }

                if (parse) {
                    if (sb.length() > 0) {
                        // Each byte was appended as one char, so encoding as ISO-8859-1 recovers
                        // the original bytes and decoding them as UTF-8 restores multi-byte
                        // characters; this lets a UTF-8 "½-½" match the case below.
                        final String s = new String(sb.toString().getBytes("ISO-8859-1"), "utf-8");

                        sb.setLength(0);

                        switch (s) {
                            case "1-0":
                            case "0-1":
                            case "2-0":
                            case "0-2":
                            case "1-1":
                            case "1/2-1/2":
                            case "½-½":
                            case "*":
                                // Result markers become NodeResult nodes in the current variation;
                                // they do not set the game's result field.
                                variation.getNodes().add(new NodeResult(s));
                                break;

                            default:
                                // Tokens longer than one character that start with a symbol
                                // character are moves; anything else, such as "$1" or a lone "!",
                                // is an annotation for the previous move.
                                if (s.length() > 1 && isSymbolChar(s.charAt(0))) {
                                    int annotationStart = s.lastIndexOf('.');

                                    // Finds the last symbol character, and what follows it is the
                                    // annotation. The first character is a symbol, so the loop
                                    // always stops. For "22-18!?" it stops at '8' (index 4),
                                    // giving move "22-18" and annotation "!?".
                                    for (int i = s.length() - 1; i >= 0; --i) {
                                        if (!isSymbolChar(s.charAt(i))) {
                                            continue;
                                        }

                                        annotationStart = i;
                                        break;
                                    }

                                    final String annotation;
                                    final String move;

                                    if (annotationStart < s.length() - 1) {
                                        annotation = s.substring(annotationStart + 1);
                                        move = s.substring(0, annotationStart + 1);
                                    } else {
                                        annotation = null;
                                        move = s;
                                    }

                                    if (move.length() > 0) {
                                        lastMove = new NodeMove(null, move, annotation);
                                        variation.getNodes().add(lastMove);
                                    }
                                } else {
                                    // Annotations seen before any move are dropped. Otherwise each
                                    // one is translated and appended after a space, so "22-18 $1
                                    // $2" ends with annotation "! ?".
                                    if (lastMove != null) {
                                        lastMove.setAnnotation(lastMove.getAnnotation() == null
                                                ? translateNag(s)
                                                : (lastMove.getAnnotation() + " " + translateNag(s)));
                                    }
                                }

                                break;
                        }
                    }

                    if (ch == '(') {
                        variation = new NodeVariation();
                        // The new variation inherits the parent's current move number, so
                        // numbering checks continue from the branch point.
                        variation.setMoveNumber(variations.getLast().getMoveNumber());
                        variations.add(variation);
                    } else if (ch == ')') {
                        // An unmatched ')' pops root, leaving the stack empty, so getLast throws
                        // and the catch ends parsing.
                        final NodeVariation lastVariation = variations.removeLast();

                        variation = variations.getLast();
                        variation.getNodes().add(lastVariation);
                    }
                }
            } catch (Exception e) {
                // Any read or parse exception stops this game; what was collected so far is still
                // returned if root has nodes.
                System.out.println("ERROR parsing pgn");
                e.printStackTrace();
                break;
            }
        }

        // No nodes at all, as at end of input after the last game, signals that there are no more
        // games.
        if (root.nodeCount() == 0) {
            return null;
        }

        game.setVariations(root);

        return game;
    }

    /**
     * Reads bytes up to the token or end of input, consuming the token but not returning it, and
     * decodes them as UTF-8. An unterminated token returns the rest of the stream.
     */
    private synchronized String readToken(final InputStream is, final int token) throws IOException {
        outputBuffer.reset();

        for (; ; ) {
            final int b = is.read();

            if (b == token || b == -1) {
                break;
            }

            outputBuffer.write(b);
        }

        return outputBuffer.toString("utf-8");
    }

    /**
     * Consumes bytes through the first occurrence of token, or to end of input.
     */
    private void skipUntil(final InputStream is, final int token) throws IOException {
        for (; ; ) {
            final int b = is.read();

            if (b == token || b == -1) {
                break;
            }
        }
    }

    /**
     * Turns numeric annotation tokens such as "$1" into display symbols. "$0" and "$8" become
     * empty, and some codes share a symbol. Any other token, including unlisted codes and a
     * literal "!" or "?", comes back unchanged.
     */
    private String translateNag(final String nag) {
        switch (nag) {
            case "$1":
                return "!";

            case "$2":
                return "?";

            case "$3":
                return "‼";

            case "$4":
                return "⁇";

            case "$5":
                return "⁉";

            case "$6":
                return "⁈";

            case "$7":
                return "□";

            case "$8":
            case "$0":
                return "";

            case "$10":
                return "=";

            case "$13":
                return "∞";

            case "$14":
                return "⩲⩲+=";

            case "$15":
                return "=+";

            case "$16":
                return "±";

            case "$17":
                return "∓";

            case "$18":
                return "+-";

            case "$19":
                return "-+";

            case "$22":
                return "⨀";

            case "$23":
                return "⨀";

            case "$32":
                return "⟳";

            case "$33":
                return "⟳";

            case "$36":
                return "→";

            case "$37":
                return "→";

            case "$40":
                return "↑";

            case "$41":
                return "↑";

            case "$132":
                return "⇆";

            case "$133":
                return "⇆";

            case "$140":
                return "∆";

            case "$142":
                return "⌓";

            case "$145":
                return "RR";

            case "$146":
                return "N";

            case "$239":
                return "⇔";

            case "$240":
                return "⇗";

            case "$242":
                return "⟫";

            case "$243":
                return "⟪";

            case "$244":
                return "✕";

            case "$245":
                return "⊥";

            default:
                return nag;
        }
    }

    /**
     * Parses games back to back from one stream and completes at the first null, whether it comes
     * from end of input or from a rejected game. parseGame catches its own exceptions, so failures
     * show up as completion rather than onError.
     */
    private static void emitGames(
            final PushbackInputStream stream,
            final int gameType,
            final FlowableEmitter<PgnGame> emitter
    ) {
        for (; ; ) {
            final PgnGame game = INSTANCE.parseGame(stream, gameType);

            if (game == null) {
                break;
            }

            emitter.onNext(game);
        }

        emitter.onComplete();
    }

    /**
     * Common supertype for every item stored in a NodeVariation.
     */
    public static class Node {
    }

    /**
     * One line of play: moves, comments, results and nested variations in the order read.
     * moveNumber is the last move number seen in this line and is used only to check the next one.
     */
    public static final class NodeVariation extends Node {
        private List<Node> nodes = new ArrayList<>();
        private int moveNumber;

        public int getMoveNumber() {
            return moveNumber;
        }

        public void setMoveNumber(final int moveNumber) {
            this.moveNumber = moveNumber;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        public int nodeCount() {
            return nodes.size();
        }

        @Override
        public String toString() {
            return "NodeVariation{" +
                    "variation=" + nodes +
                    '}';
        }
    }

    /**
     * Game-end marker found in movetext, stored exactly as written.
     */
    public static final class NodeResult extends Node {
        private String result;

        public NodeResult(final String result) {
            this.result = result;
        }

        @Override
        public String toString() {
            return "NodeResult{" +
                    "'" + result + '\'' +
                    '}';
        }
    }

    /**
     * Text between braces, decoded as UTF-8 with inner whitespace kept.
     */
    public static final class NodeComment extends Node {
        private String comment;

        public NodeComment(final String comment) {
            this.comment = comment;
        }

        public String getComment() {
            return comment;
        }

        @Override
        public String toString() {
            return "NodeComment{" +
                    "'" + comment + '\'' +
                    '}';
        }
    }

    /**
     * The parser passes null for moveNumber; move is the token without its trailing annotation
     * characters.
     */
    public static final class NodeMove extends Node {
        private String moveNumber;
        private String move;
        private String annotation;

        public NodeMove(final String moveNumber, final String move, final String annotation) {
            this.moveNumber = moveNumber;
            this.move = move;
            this.annotation = annotation;
        }

        public String getAnnotation() {
            return annotation;
        }

        public void setAnnotation(final String annotation) {
            this.annotation = annotation;
        }

        public String getMove() {
            return move;
        }

        @Override
        public String toString() {
            return "NodeMove{" + moveNumber +
                    ", '" + move + '\'' +
                    ", annotation='" + annotation + '\'' +
                    '}';
        }
    }

    /**
     * The result of one parseGame call. Known tag values go through the setters below, which clean
     * some of them, while other tags go into tags; variations holds the movetext root.
     */
    public static final class PgnGame {
        private String black;
        private Map<String, String> tags = new LinkedHashMap<>();
        private String date;
        private String event;
        private String fen;
        private String opening;
        private NodeVariation variations;
        private String result;
        private String round;
        private String site;
        /**
         * Starts as the value passed to parseGames and is replaced when a GameType tag is present.
         */
        private int gameType;
        private String white;

        public String getBlack() {
            return black;
        }

        public void setBlack(final String black) {
            this.black = black;
        }

        public String getDate() {
            return date;
        }

        public void setDate(final String date) {
            // Removes a ".??.??" suffix and any "????" so only the known parts of the date remain;
            // the false argument makes the match case-sensitive.
            this.date = date == null ? null : StringsKt.replace(StringsKt.replace(date, ".??.??", "", false), "????", "", false);
        }

        public String getEvent() {
            return event;
        }

        public void setEvent(final String event) {
            // Strips every '?' character.
            this.event = event == null ? null : StringsKt.replace(event, "?", "", false);
        }

        public String getFen() {
            return fen;
        }

        public void setFen(final String fen) {
            this.fen = fen;
        }

        public String getOpening() {
            return opening;
        }

        public void setOpening(final String opening) {
            this.opening = opening;
        }

        public NodeVariation getVariations() {
            return variations;
        }

        public void setVariations(final NodeVariation variations) {
            this.variations = variations;
        }

        public String getResult() {
            return result;
        }

        public void setResult(final String result) {
            if (result == null) {
                this.result = null;
                return;
            }

            // Expands short forms: "1" becomes "1-0", "0" becomes "0-1", and both "=" and
            // "1/2-1/2" become "½-½"; anything else is kept as given.
            switch (result) {
                case "1":
                    this.result = "1-0";
                    break;

                case "0":
                    this.result = "0-1";
                    break;

                case "=":
                case "1/2-1/2":
                    this.result = "½-½";
                    break;

                default:
                    this.result = result;
                    break;
            }
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public String getRound() {
            return round;
        }

        public void setRound(final String round) {
            this.round = round;
        }

        public String getSite() {
            return site;
        }

        public void setSite(final String site) {
            this.site = site;
        }

        public int getGameType() {
            return gameType;
        }

        public void setGameType(final int gameType) {
            this.gameType = gameType;
        }

        public String getWhite() {
            return white;
        }

        public void setWhite(final String white) {
            this.white = white;
        }
    }
}
