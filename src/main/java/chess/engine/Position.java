/*
 * Holds a chess position as bitboards, one per colour and one per piece kind, with a8 at bit 63
 * and h1 at bit 0 as loadFen lays them out, and plays moves on it. loadFen sets every field and
 * empties the move stack. makeMove pushes a snapshot of boards, key and counters before changing
 * anything, and undoMove pops it, so each undo needs a preceding make. Moves are generated per
 * piece without regard to check, then addLegal makes and undoes each candidate to drop those
 * leaving the own king attacked and to flag checks. The Zobrist key is recomputed in full after
 * each change and drives the repetition test.
 */
package chess.engine;

import chess.engine.bitboard.AttackTables;
import chess.engine.bitboard.BitOps;

import java.util.Arrays;
import java.util.Random;

/**
 * A chess position in bitboards (squares as in {@link BitOps}) with the moves played from its
 * initial FEN: legal moves in the packed form of {@link Moves}, make and undo, check, mate, draw.
 */
public class Position {
    public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /** Castling rooks of normal chess; castling rights are indexed 0 white kingside, 1 white queenside, 2, 3 black. */
    public static final long[] DEFAULT_CASTLE_ROOKS = {1L, 1L << 7, 1L << 56, 1L << 63};
    /**
     * King destinations per castling right: g1 (1), c1 (5), g8 (57), c8 (61). Chess960 uses them
     * too, since makeMove always sends the king here.
     */
    private static final int[] KING_TARGETS = {1, 5, 57, 61};
    /**
     * Rook destinations per right: f1 (2), d1 (4), f8 (58), d8 (60).
     */
    private static final int[] ROOK_TARGETS = {2, 4, 58, 60};
    /** Piece and colour per square, castling rights, en passant square, black to move. */
    private static final long[] ZOBRIST = new long[768 + 16 + 64 + 1];

    static {
        // A fixed seed gives the same table in every run, so a position always gets the same key.
        Random random = new Random(1);
        for (int i = 0; i < ZOBRIST.length; i++) {
            ZOBRIST[i] = random.nextLong();
        }
    }

    /**
     * A square's piece is found by intersecting a colour board with a kind board. key matches
     * these boards only after loadFen or makeMove recomputes it.
     */
    public long whitePieces, blackPieces, pawns, knights, bishops, rooks, queens, kings;
    /**
     * The rook square per right. It is set by loadFen and kept even after the right is lost.
     */
    public long[] castleRooks = new long[4];
    /**
     * Set by loadFen when a castling rook or king is off its standard square. It changes how
     * castling moves are encoded and how fen() writes rights.
     */
    public boolean chess960;
    /**
     * Buffer filled by generateMoves(); legalMove and result overwrite it too.
     */
    public int[] moves = new int[256];
    public int moveCount;
    /**
     * The full-move counter, which rises after each black move.
     */
    public int moveNumber;

    private final AttackTables tables = AttackTables.getInstance();
    private boolean whiteToMove;
    /**
     * Bit i set means right i is still held, using the indexing of DEFAULT_CASTLE_ROOKS.
     */
    private int castling;
    /** The square a pawn of the side to move may take en passant, 0 if none can. */
    private long enPassant;
    /**
     * Plies since the last capture or pawn move. It is reset by both and also bounds the
     * repetition search.
     */
    private int halfMoves;
    private long key;
    /**
     * Returned as given, not rebuilt from the boards.
     */
    private String initialFen;
    /**
     * Moves made since loadFen. It indexes both played and history.
     */
    private int ply;
    private int[] played = new int[256];
    /**
     * history[i] holds the state before move i, as built in makeMove.
     */
    private long[][] history = new long[256][];

    public Position() {
        reset();
    }

    public void reset() {
        loadFen(START_FEN);
    }

    public String initialFen() {
        return initialFen;
    }

    /** The moves made since the initial FEN. */
    public int[] playedMoves() {
        // Only the first ply entries count; later slots may hold moves that were undone.
        return Arrays.copyOf(played, ply);
    }

    public long allPieces() {
        return whitePieces | blackPieces;
    }

    public long ownPieces() {
        return whiteToMove ? whitePieces : blackPieces;
    }

    public boolean isWhiteToMove() {
        return whiteToMove;
    }

    public boolean canWhiteCastleKingside() {
        return (castling & 1) != 0;
    }

    public boolean canWhiteCastleQueenside() {
        return (castling & 2) != 0;
    }

    public boolean canBlackCastleKingside() {
        return (castling & 4) != 0;
    }

    public boolean canBlackCastleQueenside() {
        return (castling & 8) != 0;
    }

    public long key() {
        return key;
    }

    /** Accepts piece placement with optional side, castling (KQkq or rook files), en passant and counters. */
    public void loadFen(String fen) {
        String[] parts = fen.trim().split("\\s+");
        whitePieces = blackPieces = pawns = knights = bishops = rooks = queens = kings = 0;
        // Placement runs from a8 at bit 63 downward, so a digit skips that many squares and each
        // piece takes the next lower bit.
        int square = 63;
        for (char c : parts[0].toCharArray()) {
            if (c >= '1' && c <= '8') {
                square -= c - '0';
            } else if (c != '/') {
                // Index 1 to 6 is the piece code from pawn to king. Any other letter gives -1 and
                // is rejected, as is a piece placed past h1.
                int piece = " PNBRQK".indexOf(Character.toUpperCase(c));
                if (piece <= 0 || square < 0) {
                    throw new IllegalArgumentException(fen);
                }
                long bit = 1L << square--;
                toggle(piece, bit);
                if (Character.isUpperCase(c)) {
                    whitePieces |= bit;
                } else {
                    blackPieces |= bit;
                }
            }
        }
        // Exactly 64 squares must be described: too few leaves square above -1, and extra digits
        // push it below.
        if (square != -1) {
            throw new IllegalArgumentException(fen);
        }
        // A missing side means white, and any text other than w means black.
        whiteToMove = parts.length < 2 || parts[1].equals("w");
        castling = 0;
        chess960 = false;
        // Rights are rebuilt from the field, and rooks not named keep their standard squares.
        System.arraycopy(DEFAULT_CASTLE_ROOKS, 0, castleRooks, 0, 4);
        for (char c : (parts.length > 2 ? parts[2] : "-").toCharArray()) {
            boolean white = Character.isUpperCase(c);
            long own = white ? whitePieces : blackPieces;
            // K takes the lowest home-rank rook (nearest h), Q the highest (nearest a), and a file
            // letter A to H takes the rook on that file. A dash, or a letter with no such rook,
            // gives 0 and is skipped.
            long sideRooks = rooks & own & BitOps.RANKS[white ? 0 : 7];
            int king = BitOps.squareIndex(kings & own);
            char letter = Character.toUpperCase(c);
            long rook = letter == 'K' ? Long.lowestOneBit(sideRooks) : letter == 'Q' ? Long.highestOneBit(sideRooks)
                    : letter >= 'A' && letter <= 'H' ? sideRooks & BitOps.FILES[letter - 'A'] : 0;
            if (rook != 0) {
                // A rook on a lower bit than the king lies on its h side, which makes it kingside
                // right 0 or 2; otherwise the right is queenside. A rook off its corner, or a king
                // off e1 (3) or e8 (59), marks Chess960.
                int right = (white ? 0 : 2) + (BitOps.squareIndex(rook) < king ? 0 : 1);
                castleRooks[right] = rook;
                castling |= 1 << right;
                chess960 |= rook != DEFAULT_CASTLE_ROOKS[right] || king != (white ? 3 : 59);
            }
        }
        // The en passant square is kept only if a pawn of the side to move can take there, so it
        // needs whiteToMove and the boards set above. Otherwise it is 0, as in makeMove, which
        // keeps the keys of equal positions equal.
        enPassant = parts.length > 3 && !parts[3].equals("-") ? capturable(BitOps.parseSquareBit(parts[3])) : 0;
        halfMoves = parts.length > 4 ? Integer.parseInt(parts[4]) : 0;
        moveNumber = parts.length > 5 ? Integer.parseInt(parts[5]) : 1;
        initialFen = fen;
        ply = 0;
        // Computed last, once every field it reads has been set.
        key = computeKey();
    }

    public String fen() {
        StringBuilder sb = new StringBuilder();
        // Ranks go from 8 down to 1, and each rank runs from the a-file bit (rank*8+7) down to h.
        // A run of empty squares becomes one digit.
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int square = rank * 8 + 7; square >= rank * 8; square--) {
                long bit = 1L << square;
                int piece = pieceAt(bit);
                if (piece == 0) {
                    empty++;
                    continue;
                }
                if (empty > 0) {
                    sb.append(empty);
                    empty = 0;
                }
                char c = " PNBRQK".charAt(piece);
                sb.append((whitePieces & bit) != 0 ? c : Character.toLowerCase(c));
            }
            if (empty > 0) {
                sb.append(empty);
            }
            // A slash follows each rank, and after the last rank comes the side to move with its
            // spaces.
            sb.append(rank > 0 ? "/" : whiteToMove ? " w " : " b ");
        }
        // Rights are written in order 0 to 3, which gives KQkq. In Chess960 each right is written
        // as the first character of its rook square's name, in upper case for white.
        for (int right = 0; right < 4; right++) {
            if ((castling >> right & 1) != 0) {
                char file = BitOps.squareName(BitOps.squareIndex(castleRooks[right])).charAt(0);
                sb.append(!chess960 ? "KQkq".charAt(right) : right < 2 ? Character.toUpperCase(file) : file);
            }
        }
        if (castling == 0) {
            sb.append('-');
        }
        sb.append(' ').append(enPassant == 0 ? "-" : BitOps.squareName(BitOps.squareIndex(enPassant)));
        return sb.append(' ').append(halfMoves).append(' ').append(moveNumber).toString();
    }

    public void makeMove(int move) {
        // The stacks double when full, so the number of moves is not capped at 256.
        if (ply == played.length) {
            played = Arrays.copyOf(played, ply * 2);
            history = Arrays.copyOf(history, ply * 2);
        }
        played[ply] = move;
        // The snapshot is taken before any change. saved[10] packs castling in bits 0-3, halfMoves
        // in bits 4-23 and moveNumber from bit 24. For example, rights 15, halfMoves 3 and move 10
        // pack to 15 | 48 | 10<<24.
        history[ply++] = new long[] {whitePieces, blackPieces, pawns, knights, bishops, rooks, queens, kings,
                enPassant, key, castling | (long) halfMoves << 4 | (long) moveNumber << 24};
        int from = Moves.fromSquare(move), to = Moves.getTo(move), piece = Moves.getPiece(move);
        // special is 0 for a plain move, 1 or 2 for kingside or queenside castling, 3 for en
        // passant and 4 to 7 for a promotion, as generateMoves packs it. side is the offset of the
        // mover's castling rights.
        int special = Moves.getPromotion(move), side = whiteToMove ? 0 : 2;
        long fromBit = 1L << from, toBit = 1L << to, own = ownPieces();
        halfMoves++;
        enPassant = 0;
        if (special == 1 || special == 2) {
            // For example, black queenside gives right 2 + 2 - 1 = 3. The move's destination is
            // not read, so both castling encodings play the same way.
            int right = side + special - 1;
            long rook = castleRooks[right], kingTo = 1L << KING_TARGETS[right], rookTo = 1L << ROOK_TARGETS[right];
            // Start squares are cleared before targets are set, so a target equal to the king's or
            // rook's start, possible in Chess960, still ends occupied.
            kings = kings & ~fromBit | kingTo;
            rooks = rooks & ~rook | rookTo;
            own = own & ~fromBit & ~rook | kingTo | rookTo;
        } else {
            // En passant removes the pawn one rank behind the destination (8 bits lower for white,
            // higher for black). Otherwise the capture is any enemy piece on the destination.
            long captured = special == 3 ? (whiteToMove ? toBit >>> 8 : toBit << 8) : toBit & ~own & allPieces();
            if (captured != 0) {
                // The captured bit must leave every board before the toggles below: they flip
                // bits, so a knight taking a knight would otherwise clear the destination.
                pawns &= ~captured;
                knights &= ~captured;
                bishops &= ~captured;
                rooks &= ~captured;
                queens &= ~captured;
                whitePieces &= ~captured;
                blackPieces &= ~captured;
                halfMoves = 0;
            }
            toggle(piece, fromBit);
            // A promotion places the promoted piece while the pawn leaves its origin.
            toggle(special >= 4 ? Moves.getPromotionPiece(move) : piece, toBit);
            own = own & ~fromBit | toBit;
            if (piece == 1) {
                halfMoves = 0;
                if (Math.abs(to - from) == 16) {
                    // The skipped square: for example, a step from 11 to 27 gives 19.
                    enPassant = 1L << (from + to) / 2;
                }
            }
        }
        if (piece == 6) {
            // A king move, castling included, drops both rights of its side: 3 << 0 clears bits 0
            // and 1, and 3 << 2 clears bits 2 and 3.
            castling &= ~(3 << side);
        }
        // Moving from a rook's home square, or capturing onto it, drops that right.
        for (int right = 0; right < 4; right++) {
            if ((castleRooks[right] & (fromBit | toBit)) != 0) {
                castling &= ~(1 << right);
            }
        }
        if (whiteToMove) {
            whitePieces = own;
        } else {
            blackPieces = own;
            moveNumber++;
        }
        whiteToMove = !whiteToMove;
        // Checked after the flip, against the pawns of the side that could now take.
        enPassant = capturable(enPassant);
        key = computeKey();
    }

    public void undoMove() {
        // At least one move must have been made since loadFen. The side to move is not saved, so
        // it is flipped back instead.
        long[] saved = history[--ply];
        whitePieces = saved[0];
        blackPieces = saved[1];
        pawns = saved[2];
        knights = saved[3];
        bishops = saved[4];
        rooks = saved[5];
        queens = saved[6];
        kings = saved[7];
        enPassant = saved[8];
        key = saved[9];
        castling = (int) (saved[10] & 15);
        halfMoves = (int) (saved[10] >>> 4 & 0xFFFFF);
        moveNumber = (int) (saved[10] >>> 24);
        whiteToMove = !whiteToMove;
    }

    /** Fills moves and moveCount with the legal moves. */
    public int generateMoves() {
        return moveCount = generateMoves(moves);
    }

    /** Writes the legal moves, check flags set, to out and returns their number. */
    public int generateMoves(int[] out) {
        int count = 0;
        boolean white = whiteToMove;
        long own = ownPieces(), all = allPieces(), enemy = all & ~own;
        // Own pieces are taken lowest bit first, and rest & rest - 1 clears each one in turn.
        for (long rest = own; rest != 0; rest &= rest - 1) {
            int from = Long.numberOfTrailingZeros(rest);
            long fromBit = 1L << from, targets;
            int piece = pieceAt(fromBit);
            switch (piece) {
                case 1:
                    long push = (white ? fromBit << 8 : fromBit >>> 8) & ~all;
                    // The double push is allowed only if the single push landed on RANKS[3] for
                    // white or RANKS[4] for black, and the square beyond is empty too.
                    long push2 = (white ? push << 8 & BitOps.RANKS[3] : push >>> 8 & BitOps.RANKS[4]) & ~all;
                    // Diagonal steps count only onto an enemy piece or the en passant square.
                    targets = push | push2 | tables.pawnAttacks[white ? 0 : 1][from] & (enemy | enPassant);
                    break;
                case 2:
                    targets = tables.knightAttacks[from];
                    break;
                case 3:
                    targets = tables.bishopAttacks(from, all);
                    break;
                case 4:
                    targets = tables.rookAttacks(from, all);
                    break;
                case 5:
                    targets = tables.bishopAttacks(from, all) | tables.rookAttacks(from, all);
                    break;
                default:
                    // Only a king, code 6, is left for this case.
                    targets = tables.kingAttacks[from];
                    break;
            }
            for (targets &= ~own; targets != 0; targets &= targets - 1) {
                int to = Long.numberOfTrailingZeros(targets);
                boolean capture = (1L << to & enemy) != 0;
                // A pawn reaching the en passant square makes code 3, flagged as a capture
                // although the square is empty.
                if (piece == 1 && (1L << to & enPassant) != 0) {
                    count = addLegal(out, count, Moves.packMove(from, to, 1, true, 3));
                } else if (piece == 1 && (to < 8 || to >= 56)) {
                    for (int promotion = 4; promotion <= 7; promotion++) {
                        count = addLegal(out, count, Moves.packMove(from, to, 1, capture, promotion));
                    }
                } else {
                    count = addLegal(out, count, Moves.packMove(from, to, piece, capture, 0));
                }
            }
        }
        int king = BitOps.squareIndex(kings & own);
        for (int right = white ? 0 : 2; right < (white ? 2 : 4); right++) {
            if ((castling >> right & 1) == 0) {
                continue;
            }
            int rook = BitOps.squareIndex(castleRooks[right]), kingTo = KING_TARGETS[right];
            // Each square the king or rook passes or lands on, both ends included, must be empty
            // apart from those two pieces. For example, white kingside: span(3, 1) | span(0, 2)
            // covers bits 0-3, leaving g1 (1) and f1 (2).
            boolean free = ((span(king, kingTo) | span(rook, ROOK_TARGETS[right])) & all & ~(1L << king | 1L << rook)) == 0;
            // No square from the king's start to its target may be attacked, which also rules out
            // castling out of check.
            for (int square = Math.min(king, kingTo); free && square <= Math.max(king, kingTo); square++) {
                free = !isAttacked(square, !white);
            }
            if (free) {
                // Chess960 encodes castling as the king onto its own rook, and standard chess as
                // the king onto its target. special is 1 for kingside and 2 for queenside.
                count = addLegal(out, count, Moves.packMove(king, chess960 ? rook : kingTo, 6, false, right % 2 + 1));
            }
        }
        return count;
    }

    /** The generated move with the same origin, destination (any, for castling) and promotion code; 0 if none. */
    public int legalMove(int move) {
        // This regenerates into moves, replacing moves and moveCount. Castling matches on origin
        // and code alone, so either destination encoding finds it, and the returned move carries
        // the check flag.
        int count = generateMoves();
        for (int i = 0; i < count; i++) {
            int candidate = moves[i], special = Moves.getPromotion(candidate);
            if (Moves.fromSquare(candidate) == Moves.fromSquare(move) && special == Moves.getPromotion(move)
                    && (Moves.getTo(candidate) == Moves.getTo(move) || special == 1 || special == 2)) {
                return candidate;
            }
        }
        return 0;
    }

    public boolean isInCheck() {
        return isAttacked(BitOps.squareIndex(kings & ownPieces()), !whiteToMove);
    }

    /** 1 white has won, -1 black has won, 2 drawn, 0 still playing. */
    public int result() {
        if (generateMoves() == 0) {
            // With no legal move, mate loses for the side to move and anything else is stalemate.
            // For example, white mated gives -1.
            return isInCheck() ? (whiteToMove ? -1 : 1) : 2;
        }
        return isDraw() ? 2 : 0;
    }

    /** Fifty moves, a third repetition, or too little material to mate. */
    public boolean isDraw() {
        // halfMoves 100 is fifty moves by each side. No pawn, rook or queen, with at most one
        // knight or bishop on the whole board, also draws.
        if (halfMoves >= 100 || (pawns | rooks | queens) == 0 && Long.bitCount(knights | bishops) <= 1) {
            return true;
        }
        int repeats = 0;
        // Only earlier positions with the same side to move and no capture or pawn move since are
        // compared. For example, ply 8 with halfMoves 4 checks history[6] and history[4]. Two
        // matches plus the current position make a third occurrence.
        for (int i = ply - 2; i >= 0 && i >= ply - halfMoves; i -= 2) {
            if (history[i][9] == key && ++repeats == 2) {
                return true;
            }
        }
        return false;
    }

    private int addLegal(int[] out, int count, int move) {
        makeMove(move);
        // After makeMove the mover's king is in the other colour's board, and it must not be
        // attacked by the side now to move.
        boolean legal = !isAttacked(BitOps.squareIndex(kings & (whiteToMove ? blackPieces : whitePieces)), whiteToMove);
        // The check flag means the opponent is in check after the move.
        boolean check = legal && isInCheck();
        undoMove();
        if (legal) {
            out[count++] = check ? move | Moves.CHECK_FLAG : move;
        }
        return count;
    }

    private boolean isAttacked(int square, boolean byWhite) {
        long by = byWhite ? whitePieces : blackPieces, all = allPieces();
        // A pawn of one colour attacks a square exactly when a pawn of the other colour standing
        // there would attack back, hence the swapped index. Sliders use the full occupancy.
        return (tables.pawnAttacks[byWhite ? 1 : 0][square] & pawns & by) != 0
                || (tables.knightAttacks[square] & knights & by) != 0
                || (tables.kingAttacks[square] & kings & by) != 0
                || (tables.bishopAttacks(square, all) & (bishops | queens) & by) != 0
                || (tables.rookAttacks(square, all) & (rooks | queens) & by) != 0;
    }

    /** The en passant square if a pawn of the side to move can take there, else 0. */
    private long capturable(long square) {
        // Own pawns that could take on the square are found by the same swapped-index pawn table
        // as in isAttacked.
        return square != 0 && (tables.pawnAttacks[whiteToMove ? 1 : 0][BitOps.squareIndex(square)] & pawns & ownPieces()) != 0 ? square : 0;
    }

    private static long span(int a, int b) {
        // Sets the bits from min(a, b) to max(a, b) inclusive. For example, span(3, 1) is -1L >>>
        // 60 (bits 0-3) & -1L << 1, which leaves bits 1 to 3.
        return -1L >>> 63 - Math.max(a, b) & -1L << Math.min(a, b);
    }

    private int pieceAt(long bit) {
        // Piece codes run from 1 (pawn) to 6 (king), with 0 for an empty square.
        return (pawns & bit) != 0 ? 1 : (knights & bit) != 0 ? 2 : (bishops & bit) != 0 ? 3
                : (rooks & bit) != 0 ? 4 : (queens & bit) != 0 ? 5 : (kings & bit) != 0 ? 6 : 0;
    }

    private void toggle(int piece, long bit) {
        // XOR sets an empty bit or clears a set one. Code 6, and any other value, goes to kings.
        switch (piece) {
            case 1: pawns ^= bit; break;
            case 2: knights ^= bit; break;
            case 3: bishops ^= bit; break;
            case 4: rooks ^= bit; break;
            case 5: queens ^= bit; break;
            default: kings ^= bit; break;
        }
    }

    private long computeKey() {
        // Index layout: 12 blocks of 64 for piece and colour, 16 for the castling value, 64 for
        // the en passant square, and the last entry for black to move.
        long result = (whiteToMove ? 0 : ZOBRIST[ZOBRIST.length - 1]) ^ ZOBRIST[768 + castling];
        for (long rest = allPieces(); rest != 0; rest &= rest - 1) {
            int square = Long.numberOfTrailingZeros(rest);
            long bit = 1L << square;
            // For example, a black knight on 10 gives ((2 - 1) * 2 + 1) * 64 + 10 = 202.
            result ^= ZOBRIST[((pieceAt(bit) - 1) * 2 + ((blackPieces & bit) != 0 ? 1 : 0)) * 64 + square];
        }
        return enPassant == 0 ? result : result ^ ZOBRIST[784 + BitOps.squareIndex(enPassant)];
    }
}
