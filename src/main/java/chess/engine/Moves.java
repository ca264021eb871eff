/*
 * Encodes chess moves as packed ints and converts between them and SAN or UCI text. parseSan
 * strips decorations from the text and finds the destination square. It then runs the attack
 * tables backwards from that square to find own pieces that could reach it. It packs the first
 * candidate, or with legal set the first one the position accepts. toSan does the reverse: it
 * generates the position's moves, confirms the move is among them and looks for other same-type
 * pieces aiming at the same square. In both directions 0 means no move and -1 a null move.
 */
package chess.engine;

import chess.engine.bitboard.AttackTables;
import chess.engine.bitboard.BitOps;

public class Moves {
    /**
     * Packed layout: destination in bits 0-5, origin in bits 6-11, piece code (1 pawn to 6 king)
     * in bits 12-14, capture in bit 15, check in bit 16, special code from bit 17.
     */
    public static final int FROM_SHIFT = 6;
    public static final int CAPTURE_FLAG = 1 << 15;
    /**
     * Covers both the capture and the check bit, so a move with either bit set counts as special.
     */
    public static final int SPECIAL_FLAG = 3 << 15;
    public static final int CHECK_FLAG = 1 << 16;
    /**
     * Special codes: 1 kingside castle, 2 queenside castle, 3 en passant, 4-7 promotion to queen,
     * knight, bishop, rook.
     */
    public static final int PROMOTION_SHIFT = 17;
    
    /**
     * Example: from 12, to 28, pawn (1), no capture, no promotion gives 12<<6 | 28 | 1<<12 = 768 +
     * 28 + 4096 = 4892. No check bit is ever set here.
     */
    public static int packMove(final int from, final int to, final int piece, final boolean capture, final int promotion) {
        return from << FROM_SHIFT | to | piece << 12 | (capture ? CAPTURE_FLAG : 0) | promotion << PROMOTION_SHIFT;
    }

    public static int packMoveFlags(final int from, final int to, final int piece, final boolean capture, final boolean check, final int promotion) {
        return from << FROM_SHIFT | to | piece << 12 | (capture ? CAPTURE_FLAG : 0) | (check ? CHECK_FLAG : 0) | promotion << PROMOTION_SHIFT;
    }

    public static int fromSquare(final int move) {
        return move >>> FROM_SHIFT & 63;
    }
    public static long fromBit(final int move) {
        return 1L << (move >>> FROM_SHIFT & 63);
    }

    /**
     * Returns -1 for "null", 0 for empty, "none", an unmatched piece or no usable candidate.
     * Otherwise it returns the packed move; with legal set, that is the value game.legalMove
     * returns for the first candidate it accepts.
     */
    public static int parseSan(final Position game, final String moveStr, final boolean legal) {
        if ("null".equals(moveStr)) {
            return -1;
        } else if ("".equals(moveStr) || "none".equals(moveStr)) {
            return 0;
        }

        // indexOf > 0 ignores a mark in the very first position.
        boolean check = moveStr.indexOf("+") > 0 || moveStr.indexOf("#") > 0;
        long masked = game.ownPieces();
        int move = 0;

        boolean side = game.isWhiteToMove();
        int promotion = 0;

        // Drops capture, check, annotation and separator marks and folds the zero and O castling
        // spellings into lowercase o, so "O-O", "0-0" and "o-o" all become "oo".
        String square = moveStr.replace("+", "").replace("x", "").replace("-", "").replace("=", "").replace("#", "").replace("?", "").replace("!", "").replace(" ", "").replace("0", "o").replace("O", "o");
        // castling is rewritten as king square followed by rook square
        if ("oo".equals(square)) {
            square = BitOps.SQUARE_NAMES[BitOps.squareIndex((game.kings & masked))] + BitOps.SQUARE_NAMES[BitOps.squareIndex((game.chess960 ? game.castleRooks[side ? 0 : 2] : Position.DEFAULT_CASTLE_ROOKS[side ? 0 : 2]))];
        } else if ("ooo".equals(square)) {
            square = BitOps.SQUARE_NAMES[BitOps.squareIndex((game.kings & masked))] + BitOps.SQUARE_NAMES[BitOps.squareIndex((game.chess960 ? game.castleRooks[side ? 1 : 3] : Position.DEFAULT_CASTLE_ROOKS[side ? 1 : 3]))];
        } else {
            // A trailing q, n, b or r in either case is a promotion piece, e.g. "e8=Q" becomes
            // "e8Q", promotion 4, then "e8".
            switch (Character.toLowerCase(square.charAt(square.length() - 1))) {
                case 'q': {
                    promotion = 4;
                    break;
                }
                case 'n': {
                    promotion = 5;
                    break;
                }
                case 'b': {
                    promotion = 6;
                    break;
                }
                case 'r': {
                    promotion = 7;
                    break;
                }
                default: break;
            }
            square = square.substring(0, promotion != 0 ? square.length() - 1 : square.length());
        }

        // Every remaining form ends with the destination square in its last two characters.
        int pos = BitOps.parseSquare(
                square.substring(
                        square.length() - 2,
                        square.length()
                )
        );
        int piece = 0;
        long validMoves = 0;
        long square2 = 1L << pos;
        long rookMoves;
        long queenMoves;
        long queens;
        long kings;
        long kingMoves;
        AttackTables attackTables = AttackTables.getInstance();
        // Reverse lookup: a slider or knight standing on a square its own attack pattern from the
        // destination reaches can move there, so masking with own pieces of that type leaves the
        // possible origins.
        switch (square.charAt(0)) {
            case 'K': {
                kings = game.kings & masked;
                kingMoves = attackTables.kingAttacks[pos];
                validMoves = kings & kingMoves;
                break;
            }
            case 'R': {
                validMoves = (game.rooks & masked) & attackTables.rookAttacks(pos, game.allPieces());
                break;
            }
            case 'B': {
                validMoves = (game.bishops & masked) & attackTables.bishopAttacks(pos, game.allPieces());
                break;
            }
            case 'N': {
                validMoves = (game.knights & masked) & attackTables.knightAttacks[pos];
                break;
            }
            case 'Q': {
                queens = game.queens & masked;
                rookMoves = attackTables.rookAttacks(pos, game.allPieces());
                queenMoves = attackTables.bishopAttacks(pos, game.allPieces()) | rookMoves;
                validMoves = queens & queenMoves;
                break;
            }
            default: {
                validMoves = 0;
                break;
            }
        }

        // Drop the piece letter so the remaining length tells apart "d2", a hint plus "d2", or a
        // full origin plus destination.
        if (validMoves != 0) {
            square = square.substring(1);
        } else {
            if (square.length() == 2) {
                // pawn push: one square, or two when the first is empty
                long pawns = game.pawns & masked;
                long single;
                long twice;
                if (side) {
                    // A white pawn's origin lies eight indices below the destination, or sixteen
                    // when the square between is empty.
                    single = square2 >>> 8;
                    if ((single & game.allPieces()) == 0) {
                        twice = square2 >>> 16;
                    } else {
                        twice = 0;
                    }
                } else {
                    single = square2 << 8;
                    if ((single & game.allPieces()) == 0) {
                        twice = square2 << 16;
                    } else {
                        twice = 0;
                    }
                }
                validMoves = (twice | single) & pawns;
            }
            if (square.length() == 3) {
                // The other colour's pawn attacks from the destination land exactly on the squares
                // a pawn of this side would capture from.
                validMoves = game.pawns & masked & attackTables.pawnAttacks[side ? 1 : 0][pos];
            }
        }
        // A letter hint keeps one file and a digit hint keeps one rank, e.g. "Nbd2" keeps only the
        // knight on file b.
        if (square.length() == 3) {
            char hint = square.charAt(0);
            int file = "abcdefgh".indexOf(hint);
            if (file >= 0) {
                validMoves &= BitOps.FILES[file];
            }
            int rank = "12345678".indexOf(hint);
            if (rank >= 0) {
                validMoves &= BitOps.RANKS[rank];
            }
        }
        // Four characters give the origin outright, as in "g1f3" or a rewritten castle, replacing
        // any candidates found above.
        if (square.length() == 4) {
            validMoves = BitOps.parseSquareBit(square.substring(0, 2));
        }

        // Candidates are tried lowest square first; the piece code and special code are rebuilt
        // for each one from the boards.
        if (validMoves != 0 && (game.ownPieces() & validMoves) != 0) {
            while (validMoves != 0) {
                final long temp = BitOps.lowestBit(validMoves);
                final int from = BitOps.squareIndex(temp);
                validMoves = validMoves ^ temp;
                boolean capture;
                if ((game.pawns & temp) != 0) {
                    // a diagonal pawn move to an empty square is en passant
                    if (pos != (from - 8) && pos != (from + 8) && pos != (from - 16) && pos != (from + 16) && (square2 & game.allPieces()) == 0) {
                        promotion = 3;
                        capture = true;
                    } else {
                        capture = false;
                    }
                    // reaching the first or last rank without a given piece promotes to a queen
                    if ((square2 & ~0xffffffffffff00L) != 0 && promotion < 4) {
                        promotion = 4;
                    }
                    piece = 1;
                } else {
                    capture = false;
                }
                if ((game.bishops & temp) != 0) {
                    piece = 3;
                } else if ((game.knights & temp) != 0) {
                    piece = 2;
                } else if ((game.rooks & temp) != 0) {
                    piece = 4;
                } else if ((game.queens & temp) != 0) {
                    piece = 5;
                } else if ((game.kings & temp) != 0) {
                    // Castling is recognised either by a two-square king step or by naming the
                    // castle rook's square as destination, and only while that right is held.
                    if ((side ? game.canWhiteCastleKingside() : game.canBlackCastleKingside()) && (pos == from - 2 || square2 == game.castleRooks[side ? 0 : 2])) {
                        promotion = 1;
                    }
                    if ((side ? game.canWhiteCastleQueenside() : game.canBlackCastleQueenside()) && (pos == from + 2 || square2 == game.castleRooks[side ? 1 : 3])) {
                        promotion = 2;
                    }
                    piece = 6;
                }
                // Any opposing piece on the destination makes the move a capture, whatever the
                // text said.
                if ((square2 & (side ? game.blackPieces : game.whitePieces)) != 0) {
                    capture = true;
                }
                move = packMoveFlags(from, pos, piece, capture, check, promotion);
                // Without legality checking the first candidate wins even if others remain.
                if (!legal) {
                    return move;
                } else {
                    if ((move = game.legalMove(move)) != 0) {
                        return move;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    public static int getPromotion(final int move) {
        return move >>> PROMOTION_SHIFT & 7;
    }

    /**
     * En passant reports a pawn because the destination is empty; otherwise 0 when no pawn,
     * knight, bishop, rook or queen stands on the destination.
     */
    public static int getCapturedPiece(final Position game, final int move) {
        if (getPromotion(move) == 3) {
            return 1;
        }
        final long toBit = getToBit(move);
        if ((game.pawns & toBit) != 0) {
            return 1;
        }
        if ((game.knights & toBit) != 0) {
            return 2;
        }
        if ((game.bishops & toBit) != 0) {
            return 3;
        }
        if ((game.rooks & toBit) != 0) {
            return 4;
        }
        if ((game.queens & toBit) != 0) {
            return 5;
        }
        return 0;
    }

    public static int getPiece(final int move) {
        return move >>> 12 & 7;
    }

    /**
     * Maps promotion codes 4-7 to piece codes 5, 2, 3, 4; castle and en passant codes give 0.
     */
    public static int getPromotionPiece(final int move) {
        switch (getPromotion(move)) {
            case 4: {
                return 5;
            }
            case 5: {
                return 2;
            }
            case 6: {
                return 3;
            }
            case 7: {
                return 4;
            }
            default: break;
        }
        return 0;
    }

    public static int getTo(final int move) {
        return move & 63;
    }
    public static long getToBit(final int move) {
        return 1L << (move & 63);
    }

    public static boolean isCapture(final int move) {
        return (move & CAPTURE_FLAG) != 0;
    }

    public static boolean isSpecial(final int move) {
        return (move & SPECIAL_FLAG) != 0;
    }

    public static boolean isCheck(final int move) {
        return (move & CHECK_FLAG) != 0;
    }

    public static boolean isDoublePush(final int move) {
        // A pawn moving 16 indices has moved two ranks.
        return getPiece(move) == 1 && Math.abs(fromSquare(move) - getTo(move)) == 16;
    }
    public static boolean isPromotion(final int move) {
        return getPromotion(move) >= 4;
    }

    public static boolean isTactical(final int move) {
        return isCapture(move) || isPromotion(move);
    }

    /**
     * Returns "none" unless the exact packed value, flags included, is among the generated moves.
     */
    public static String toSan(final Position game, final int move) {
        if (move == 0) {
            return "none";
        } else if (move == -1) {
            return "null";
        }
        // Regenerates the move list, so game.moves and game.moveCount change as a side effect.
        game.generateMoves();
        boolean found = false;
        boolean fileDisambiguta = false, rankDisambiguta = false, moveTypeDisambiguta = false;
        for (int i = 0; i < game.moveCount; i++) {
            if (move == (game.moves[i])) {
                found = true;
            } else if (getTo(move) == getTo(game.moves[i]) && getPiece(move) == getPiece(game.moves[i]) && fromSquare(move) != fromSquare(game.moves[i])) {
                if (fromSquare(move) % 8 == fromSquare(game.moves[i]) % 8) {
                    fileDisambiguta = true;
                }
                if (fromSquare(move) / 8 == fromSquare(game.moves[i]) / 8) {
                    rankDisambiguta = true;
                }
                moveTypeDisambiguta = true;
            }
        }
        if (!found) {
            return "none";
        } else if (getPromotion(move) == 1) {
            if (isCheck(move)) {
                return "O-O+";
            } else {
                return "O-O";
            }
        } else if (getPromotion(move) == 2) {
            if (isCheck(move)) {
                return "O-O-O+";
            } else {
                return "O-O-O";
            }
        }
        final boolean isPawn = getPiece(move) == 1;
        StringBuilder sb = new StringBuilder();
        if (!isPawn) {
            sb.append(" PNBRQK".charAt(getPiece(move)));
        }
        String f = BitOps.squareName(fromSquare(move));
        // pawn captures always name the origin file
        boolean disambiguate = (isCapture(move) && isPawn) || moveTypeDisambiguta;
        // Rooks on a1 and a5 both reaching a3 share a file, so the rank digit gives "R1a3";
        // knights on b1 and f3 both reaching d2 share neither, so the file letter gives "Nbd2".
        if (disambiguate) {
            if (fileDisambiguta && rankDisambiguta) {
                sb.append(f);
            } else if (fileDisambiguta) {
                sb.append(f.charAt(1));
            } else {
                sb.append(f.charAt(0));
            }
        }
        if (isCapture(move)) {
            sb.append("x");
        }
        sb.append(BitOps.squareName(getTo(move)));
        // The promotion letter follows the square directly, without '='.
        if (isPromotion(move)) {
            sb.append(" PNBRQK".charAt(getPromotionPiece(move)));
        }

        if (isCheck(move)) {
            sb.append("+");
        }
        return sb.toString();
    }
    /**
     * Origin and destination squares plus a lowercase promotion letter, e.g. "e7e8q"; castling is
     * written with whatever destination square the move holds.
     */
    public static String toUci(final int move) {
        if (move == 0) {
            return "none";
        } else if (move == -1) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(BitOps.squareName(fromSquare(move)));
        sb.append(BitOps.squareName(getTo(move)));
        if (isPromotion(move)) {
            sb.append(" pnbrqk".charAt(getPromotionPiece(move)));
        }
        return sb.toString();
    }
}
