/*
 * Hands out the moves of the context's current position one at a time, in a staged order, for a
 * search to try. The hash move comes first (checked without generating anything), then captures
 * split into good, equal and losing groups, then quiet moves with the stored killers pulled out
 * ahead of the rest. addMove is the single entry point for every generated move: it rejects moves
 * that leave our king attacked, marks moves that give check, filters by search mode, and files
 * each move into a bucket. nextMove is a fall-through switch over stage, so reset or startSearch
 * must be called before the first nextMove of each new position.
 */
package app.search;

import chess.engine.Moves;
import chess.engine.Position;
import chess.engine.bitboard.AttackMap;
import chess.engine.bitboard.AttackTables;
import chess.engine.bitboard.BitOps;

public class MoveGenerator {

    /**
     * Both tables are indexed by the piece codes the generators pass in (1 pawn, 2 knight, 3
     * bishop, 4 rook, 5 queen, 6 king). A capture's rank is victim value minus attacker penalty,
     * so pawn takes queen ranks 975 - 10 = 965 and queen takes pawn ranks 100 - 97 = 3.
     */
    private static final int[] PIECE_VALUES     = {0, 100, 325, 330, 500, 975, 10000};
    private static final int[] ATTACKER_PENALTIES = {0, 10,  32, 33,  50, 97,  99};


    
    // ************ Working memory ************

    private int[] goodMoves  = new int[256];
    /**
     * Each bucket is a set of parallel arrays filled from index 0 up to its count. setupSearch
     * zeroes the counts and nothing checks them against the 256-slot size. This one holds captures
     * with a positive exchange score and every queen promotion, ranked by the value-minus-penalty
     * figure.
     */
    private int[] goodScores = new int[256];
    private int[] goodRanks  = new int[256];
    private int goodCount;

    /**
     * Captures whose exchange score is below zero; their score array also serves as the rank array
     * in nextMove.
     */
    private int[] losingMoves  = new int[256];
    private int[] losingScores = new int[256];
    private int losingCount;

    /**
     * Captures whose exchange score is exactly zero, since negative ones go to the losing bucket
     * first.
     */
    private int[] badMoves  = new int[256];
    private int[] badScores = new int[256];
    private int[] badRanks  = new int[256];
    private int badCount;

    /**
     * Non-captures other than queen promotions, plus every under-promotion, ranked by the
     * context's history table.
     */
    private int[] quietMoves  = new int[256];
    private int[] quietScores = new int[256];
    private int[] quietRanks  = new int[256];
    private int quietCount;

    private int hashMove;
    /**
     * Rank of the move last returned by pickBest.
     */
    private int lastScore;
    /**
     * Exchange score of the last returned move; 32767 means not computed yet, and getMoveScore
     * then fills it lazily.
     */
    private int moveScore;
    private int lastMove;

    /**
     * killer1 and killer2 come from this ply, killer3 and killer4 from two plies earlier. A killer
     * is only returned if addMove meets it as a generated non-capture and sets its Done flag.
     */
    private int killer1;
    private int killer2;
    private int killer3;
    private int killer4;
    private boolean killer1Done;
    private boolean killer2Done;
    private boolean killer3Done;
    private boolean killer4Done;

    /**
     * Current case of the nextMove switch; 11 and above fall to the default and return 0.
     */
    private int stage;
    /**
     * 0 keeps every move; 1 drops negative-score moves and skips quiet generation when not in
     * check; 2 also keeps only captures, checks and queen promotions when not in check.
     */
    private int searchMode;
    /**
     * True only from entering stage 5 until entering stage 9, while killers are being handed out.
     */
    private boolean finished;

    public boolean inCheck;

    private int opponentIndex;
    private int sideIndex;

    private boolean sideIsWhite;
    private long occupancy;
    private long ourPieces;
    /**
     * Enemy pieces, so a destination inside this mask is a capture.
     */
    private long targetMask;

    private int ply;

    private Position position;
    private SearchContext context;
    private AttackMap state;

    private AttackTables attackTables;




    // ************ Constructor ************

    public MoveGenerator(SearchContext context, AttackMap state, int ply) {

        // The Position is read once here, so this generator stays bound to that object;
        // setupSearch re-reads its bitboards for each new pass.
        this.position = context.getPosition();
        this.context = context;
        this.state = state;
        this.ply = ply;
        this.attackTables = AttackTables.getInstance();
    }





    // ************ Move generation and ordering ************

    private void addMove(int piece, int src, long from, long to, boolean capture, int specialPromotion) {

        int dest = BitOps.toSquare(to);
        int capturedPiece = 0;
        boolean givesCheck = false;
        int kingSq;
        // The moving piece and any captured piece are taken out of the slider sets, so neither
        // counts as an attacker after the move.
        long bishopOrQueen = (position.bishops | position.queens) & ~from & ~to;
        long rookOrQueen;
        long newOcc;
        long newOurs;
        long fromMask;

        // compute occ, our_pieces (before and after our move)
        if(specialPromotion == 1 || specialPromotion == 2) {
            // Index 0 is white short, 1 white long, 2 black short, 3 black long; black long gives
            // 2 + 1 = 3.
            int castlemove = (sideIsWhite?0:2) +  (specialPromotion == 2? 1 : 0);
            kingSq = Position.castleKingSquares[castlemove];
            long K_BB = Position.castleKingTargets[castlemove];
            long RMOVE = Position.castleRookTargets[castlemove];
            // XOR of the rook's start and landing squares, which toggles the rook across both
            // boards in one step.
            long deltaKRMOVE = position.castlingRooks[castlemove] ^ RMOVE;
            rookOrQueen = position.rooks ^ deltaKRMOVE | position.queens;
            newOcc = (occupancy ^ deltaKRMOVE | K_BB) & ~from;
            newOurs = (deltaKRMOVE ^ ourPieces | K_BB) & ~from;
            // Castling can check only through the rook, by landing on one of our straight checking
            // squares.
            givesCheck |= (RMOVE & state.straightChecks[sideIndex]) != 0;
            fromMask = from;
        } else {
            rookOrQueen = (position.rooks | position.queens) & ~from & ~to; 
            // kingSq is the square our king stands on after the move, and the legality tests below
            // look from it.
            if(piece == 6) kingSq = dest;
            else kingSq = state.kingSquare[opponentIndex];
            newOcc = (occupancy | to) & ~from;
            newOurs = (ourPieces | to) & ~from;
            if(specialPromotion == 3) {
                // en passant also empties the square of the captured pawn
                long cap = sideIsWhite? (to >>> 8) : (to << 8);
                fromMask = from | cap;
                newOcc &= ~fromMask;
            } else {
                fromMask = from;
            }
            // Direct check: the piece, or the piece a pawn promotes to (4 queen, 7 rook, 6 bishop,
            // 5 knight), lands on a square that attacks the enemy king. A new slider is also added
            // to the slider sets at its destination.
            if(piece == 5 || specialPromotion == 4) {
                givesCheck |= (to & (state.diagonalChecks[sideIndex] | state.straightChecks[sideIndex])) != 0;
                rookOrQueen |= to;
                bishopOrQueen |= to;
            } else if(piece == 4 || specialPromotion == 7) {
                givesCheck |= (to & state.straightChecks[sideIndex]) != 0;
                rookOrQueen |= to;
            } else if(piece == 3 || specialPromotion == 6) {
                givesCheck |= (to & state.diagonalChecks[sideIndex]) != 0;
                bishopOrQueen |= to;
            } else if(piece == 2 || specialPromotion == 5) { 
                givesCheck |= (to & attackTables.knightAttacks[state.kingSquare[sideIndex]]) != 0;
            } else if(piece == 1) {
                givesCheck |= (to & attackTables.pawnAttacks[sideIndex][state.kingSquare[sideIndex]]) != 0;
            }
        }

        // reject moves that leave our own king attacked
        if ((fromMask & state.blockers[sideIndex]) != 0
                || specialPromotion == 3 || (state.checkers & (position.rooks | position.bishops | position.queens)) != 0 && piece == 6) {
            // Recomputes bishop rays from our king over the post-move occupancy and rejects the
            // move if an enemy bishop or queen is hit. The king-move clause catches a king
            // stepping back along the checking diagonal, whose square was hidden behind the king
            // itself.
            if (((state.diagonalChecks[opponentIndex] & fromMask) != 0 || (state.checkers & (position.bishops | position.queens)) != 0 && piece == 6)
                    && (attackTables.bishopAttacks(kingSq, newOcc) & bishopOrQueen & ~newOurs) != 0) {
                return;
            }
            // Same test along ranks and files against enemy rooks and queens.
            if (((fromMask & state.straightChecks[opponentIndex]) != 0 || (state.checkers & (position.rooks | position.queens)) != 0 && piece == 6)
                    && (attackTables.rookAttacks(kingSq, newOcc) & rookOrQueen & ~newOurs) != 0) {
                return;
            }
        }
        
        // detect discovered check
        if(!givesCheck) {
            // A discovered check needs a line from the enemy king through the vacated square to
            // one of our sliders. Promotions to slider pieces also take this path, so the rays
            // over the new occupancy count the piece that has just appeared on the destination.
            if((state.blockers[opponentIndex] & fromMask) != 0 || specialPromotion == 4 || specialPromotion == 7 || specialPromotion == 6) {
                if ((state.diagonalChecks[sideIndex] & fromMask) != 0
                        && (attackTables.bishopAttacks(state.kingSquare[sideIndex], newOcc) & bishopOrQueen & newOurs) != 0) {
                    givesCheck = true;
                }
                if ((state.straightChecks[sideIndex] & fromMask) != 0
                        && (attackTables.rookAttacks(state.kingSquare[sideIndex], newOcc) & rookOrQueen & newOurs) != 0) {
                    givesCheck = true;
                }
            }
        }
        
        // Mode 2 outside check keeps only captures, checks and queen promotions.
        if(searchMode == 2 && !inCheck && !givesCheck && !capture && specialPromotion != 4) {
            return;
        }

        int mv = Moves.packMoveFlags(src, dest, piece, capture, givesCheck, specialPromotion);

        // Skip if the hash move and killer moves were already searched
        if (mv == hashMove) {
            return;
        } else if (!capture) {
            // A repeated killer matches only its first slot, so it is marked done, and later
            // returned, once.
            if (mv == killer1) {
                killer1Done = true;
                return;
            }
            if (mv == killer2) {
                killer2Done = true;
                return;
            }
            if (mv == killer3) {
                killer3Done = true;
                return;
            }
            if (mv == killer4) {
                killer4Done = true;
                return;
            }
        }

        if (capture){
            // Captured piece code, used for the exchange value and the victim value in the rank.
            capturedPiece = Moves.getCapturedPiece(position, mv);
        }
        
        // Compute move score
        int score = 32767;
        if (capture || (searchMode == 2 && givesCheck)) {
            // The full exchange evaluation runs only when the destination is attacked or the mover
            // is one of our line blockers. Otherwise a capture scores the plain exchange value of
            // the victim, and a non-capturing check in mode 2 scores 0.
            if ((state.attacked[sideIndex] & to) != 0 || (state.blockers[sideIndex] & from) != 0) {
                score = position.staticExchange(src, dest, piece, capturedPiece);
            } else {
                score = (capture) ? Position.exchangeValues[capturedPiece] : 0;
            }
        }
        // Outside full mode, losing moves are dropped unless we are in check, so the losing bucket
        // fills only in mode 0 or when evading.
        if (searchMode != 0 && !inCheck && score < 0) {
            return;
        }

        if (capture && score < 0) {
            losingMoves[losingCount] = mv;
            losingScores[losingCount] = score;
            losingCount++;
        } else {
            boolean underPromotion = (specialPromotion == 5 || specialPromotion == 7 || specialPromotion == 6);
            // Quiet moves keep score 32767, the uncomputed marker, so their score is worked out
            // only if getMoveScore is asked.
            if ((!capture && specialPromotion != 4) || underPromotion) {
                quietMoves[quietCount] = mv;
                quietScores[quietCount] = score;
                // -Integer.MAX_VALUE puts under-promotions after every quiet with real history but
                // still one above the MIN_VALUE marker pickBest uses for spent slots, so they are
                // still returned.
                quietRanks[quietCount++] = underPromotion ? -Integer.MAX_VALUE : (int) context.history[piece - 1][dest];
            } else {
                // Example: a pawn capturing a rook while promoting to queen ranks 500 - 10 + 975 =
                // 1465.
                int penalty = capture ? PIECE_VALUES[capturedPiece] - ATTACKER_PENALTIES[piece] : 0;
                if (specialPromotion == 4) penalty += 975;
                
                // Queen promotions go to the good bucket even with a zero or negative score.
                if (score <= 0 && specialPromotion != 4) {
                    badMoves[badCount] = mv;
                    badScores[badCount] = score;
                    badRanks[badCount++] = penalty;
                } else {
                    goodMoves[goodCount] = mv;
                    goodScores[goodCount] = score;
                    goodRanks[goodCount++] = penalty;
                }
            }
        }
    }

    private void addMoves(int piece, int src, long from, long target, boolean capture) {

        long dstMask, isolated;
        
        while (target != 0) {
            // Destinations are visited from the highest bit for white and the lowest for black,
            // which decides insertion order and so breaks rank ties in pickBest.
            dstMask = sideIsWhite? BitOps.highestBit(target) : BitOps.lowestBit(target);
            isolated = target ^ dstMask;
            addMove(piece, src, from, dstMask, capture, 0);
            target = isolated;
        }
    }

    private void addCaptures(int src, long from, long target, long opponent) {

        int moveType;
        long mask;
        boolean isCapture;
        long isolated;

        // A pinned pawn may only move along its pin ray.
        if ((state.pinned & from) != 0) {
            target &= state.pinRays[src];
        }
        
        while (target != 0) {
            mask = sideIsWhite? BitOps.highestBit(target) : BitOps.lowestBit(target);
            isolated = target ^ mask;

            // A destination on the en passant square becomes an en passant capture (code 3).
            if ((mask & opponent) != 0) {
                moveType = 3;
            } else {
                isCapture = (mask & targetMask) != 0;
                // Destinations outside this mask are plain pawn moves; plain pushes are skipped
                // here because the quiet stage generates them.
                if ((mask & 0xFF00_0000_0000_00FFL) == 0) {
                    if (isCapture) {
                        addMove(1, src, from, mask, true, 0);
                    }
                    target = isolated;
                    continue;
                } else {
                    // Queen promotion comes first and is the only promotion produced here for a
                    // push; under-promotions of pushes come from addQuietMoves.
                    addMove(1, src, from, mask, isCapture, 4);
                    if (!isCapture) {
                        target = isolated;
                        continue;
                    }
                    // A capturing promotion also yields knight (5), rook (7) and bishop (6)
                    // versions, the last added after the if-else.
                    addMove(1, src, from, mask, true, 5);
                    addMove(1, src, from, mask, true, 7);
                    moveType = 6;
                }
            }
            addMove(1, src, from, mask, true, moveType);

            target = isolated;
        }
    }

    /**
     * Pawn pushes to destinations already known to be empty. Destinations inside the promotion
     * mask give knight, rook and bishop promotions; the queen version comes from the capture
     * stage.
     */
    private void addQuietMoves(int src, long from, long target) {

        int moveType;
        long mask, isolated;

        if ((state.pinned & from) != 0) {
            target &= state.pinRays[src];
        }

        while (target != 0) {
            mask = sideIsWhite? BitOps.highestBit(target) : BitOps.lowestBit(target);
            isolated = target ^ mask;

            if ((mask & 0xFF00_0000_0000_00FFL) != 0) {
                addMove(1, src, from, mask, false, 5);
                addMove(1, src, from, mask, false, 7);
                moveType = 6;
            } else {
                moveType = 0;
            }
            addMove(1, src, from, mask, false, moveType);
            target = isolated;
        }
    }

    /**
     * Refreshes the attack map and the cached board masks and empties all buckets; nextMove calls
     * it at stage 1, after the hash move has been offered.
     */
    private void setupSearch() {
        state.update(position);

        killer1 = context.killers[ply].first;
        killer2 = context.killers[ply].second;
        // Plies 0 and 1 have no entry two plies back, so those slots become 0.
        killer3 = (ply < 2) ? 0 : context.killers[ply - 2].first;
        killer4 = (ply < 2) ? 0 : context.killers[ply - 2].second;
        killer1Done = false;
        killer2Done = false;
        killer3Done = false;
        killer4Done = false;

        goodCount = 0;
        losingCount = 0;
        badCount = 0;
        quietCount = 0;

        // Index 1 is white and 0 is black; the attack-map arrays are read with these two indices.
        sideIndex = position.isWhiteToMove() ? 1 : 0;
        sideIsWhite = (sideIndex != 0);
        opponentIndex = sideIndex ^ 1;

        occupancy = position.getOccupied();
        ourPieces = position.getOwnPieces();
        targetMask = position.getEnemyPieces();
    }

    /**
     * Selection by linear scan: returns the highest-ranked remaining move and marks its slot spent
     * with Integer.MIN_VALUE. Returns 0 once every slot is spent or the bucket is empty, and 0
     * means no move.
     */
    private int pickBest(int size, int[] moves, int[] ranks, int[] scores) {

        if (size == 0) {
            return 0;
        }

        int bestIdx = -1;
        int bestScore = Integer.MIN_VALUE;

        for (int i = 0; i < size; i++) {
            // Strict greater-than keeps the earliest slot among equal ranks.
            if (ranks[i] > bestScore) {
                bestScore = ranks[i];
                bestIdx = i;
            }
        }
        if (bestIdx != -1) {
            int mv = moves[bestIdx];
            // The score is read before the rank slot is overwritten, which matters for the losing
            // bucket, where one array serves as both.
            moveScore = scores[bestIdx];
            lastScore = bestScore;
            ranks[bestIdx] = Integer.MIN_VALUE; // skip this one next time around
            return mv;
        }
        return 0;
    }




    // ************ Move retrieval ************

    public void startSearch(int move) {
        // Full-mode pass with the given hash move.
        reset(move, 0);
    }

    /**
     * Rewinds to stage 0. The buckets are cleared later in setupSearch, so a hash move returned at
     * stage 0 costs no generation. A hash move that stage 0 rejects is still skipped by addMove,
     * so it is not returned in this pass.
     */
    public void reset(int hashMove, int searchMode) {

        this.hashMove = hashMove;
        this.searchMode = searchMode;
        this.stage = 0;

        inCheck = position.isInCheck();
        moveScore = 32767;
        finished = false;
    }

    /**
     * Walks all 64 squares and hands each of our pieces' attack-map targets on enemy pieces to
     * addMove. Pawns also get the en passant square and a single push from inside the given mask,
     * so push-promotions are made here.
     */
    public void generateCaptures() {
        long sq = 1L;
        
        for (int src = 0; src < 64; src++) {
            if ((ourPieces & sq) != 0) {
                if ((position.rooks & sq) != 0) {
                    addMoves(4, src, sq, state.moves[src] & targetMask, true);
                } else if ((position.bishops & sq) != 0) {
                    addMoves(3, src, sq, state.moves[src] & targetMask, true);
                } else if ((position.queens & sq) != 0) {
                    addMoves(5, src, sq, state.moves[src] & targetMask, true);
                } else if ((position.kings & sq) != 0) {
                    // The king may not capture onto squares in kingDanger.
                    addMoves(6, src, sq, state.moves[src] & targetMask & ~state.kingDanger[sideIndex], true);
                } else if ((position.knights & sq) != 0) {
                    addMoves(2, src, sq, state.moves[src] & targetMask, true);
                } else if ((position.pawns & sq) != 0) {
                    long emptySq = 0;
                    long captureTargets;
                    if (sideIsWhite) {
                        captureTargets = state.moves[src] & (position.getEnPassant() | targetMask);
                        if ((sq & 0xFFFF_0000_0000_0000L) != 0) {
                            emptySq = (sq << 8);
                            emptySq = ((occupancy & emptySq) == 0) ? emptySq : 0;
                        }
                    } else {
                        captureTargets = state.moves[src] & (position.getEnPassant() | targetMask);
                        if ((sq & 0xFFFF) != 0) {
                            emptySq = (sq >>> 8);
                            emptySq = ((occupancy & emptySq) == 0) ? emptySq : 0;
                        }
                    }
                    // The en passant square is passed separately so addCaptures can tell it from
                    // ordinary targets.
                    addCaptures(src, sq, captureTargets | emptySq, position.getEnPassant());
                }
            }
            sq <<= 1;
        }
    }

    /**
     * Evasion captures. The king's captures come first, and the king's square is read from
     * kingSquare at opponentIndex, as elsewhere for our king's source square.
     */
    public void generateEvasionCaptures() {
        addMoves(
            6,
            state.kingSquare[opponentIndex],
            position.kings & ourPieces,
            state.moves[state.kingSquare[opponentIndex]] & targetMask & ~state.kingDanger[sideIndex],
            true);

        // With two or more checkers only king moves can help.
        if (BitOps.bitCount(state.checkers) != 1) {
            return;
        }

        long sq = 1;
        for (int src = 0; src < 64; src++) {
            if ((ourPieces & sq) != 0 && (position.kings & sq) == 0) {
                long evasionTargets = 0;
                if ((position.pawns & sq) != 0) {
                    // A pawn inside this mask may push onto a blocking square, which addCaptures
                    // turns into a queen-promotion block.
                    if (((sideIsWhite ? 0xFF_FF_00_00_00_00_00_00L : 0x00_00_00_00_00_00_FF_FFL) & sq) != 0) {
                        long capMask = state.blockSquares;
                        long emptySq = (sideIsWhite ? sq << 8 : sq >>> 8);
                        evasionTargets |= capMask & ((occupancy & emptySq) == 0 ? emptySq : 0);
                    }
                    // Capturing the single checker.
                    evasionTargets |= state.checkers & state.moves[src];
                    if (evasionTargets != 0) {
                        addCaptures(src, sq, evasionTargets, position.getEnPassant());
                    } else if (position.getEnPassant() != 0
                        && (state.moves[src] & position.getEnPassant()) != 0
                    ) {
                        // En passant evades if the pawn removed is the checker, found one rank
                        // past the en passant square, or if the pawn lands on a blocking square.
                        if (((sideIsWhite ? state.checkers << 8 : state.checkers >>> 8) == position.getEnPassant()) || ((position.getEnPassant() & state.blockSquares) != 0)) {
                            addMove(1, src, sq, position.getEnPassant(), true, 3);
                        }
                    }

                } else if ((state.moves[src] & state.checkers) != 0) {
                    // With one checker the target mask holds one square, the checker's.
                    evasionTargets |= state.checkers;
                    if ((position.rooks & sq) != 0) {
                        addMoves(4, src, sq, evasionTargets, true);
                    } else if ((position.bishops & sq) != 0) {
                        addMoves(3, src, sq, evasionTargets, true);
                    } else if ((position.queens & sq) != 0) {
                        addMoves(5, src, sq, evasionTargets, true);
                    } else if ((position.knights & sq) != 0) {
                        addMoves(2, src, sq, evasionTargets, true);
                    }
                }
            }
            sq <<= 1;
        }

    }

    /**
     * Non-capturing evasions: king steps to empty, unattacked squares, then, under single check
     * only, blocks by other pieces onto empty blockSquares.
     */
    public void generateEvasionQuiets() {
        int capturedIndex = state.kingSquare[opponentIndex];
        addMoves(
            6,
            capturedIndex,
            position.kings & ourPieces,
            state.moves[capturedIndex] & ~occupancy & ~state.kingDanger[sideIndex],
            false);

        if(BitOps.bitCount(state.checkers) != 1) {
            return;
        }

        long targetQuiet, sq = 1;
        for (int src = 0; src < 64; src++) {
            if ((ourPieces & sq) == 0 || (position.kings & sq) != 0) {
                sq <<= 1;
                continue;
            }
            if ((position.pawns & sq) != 0) {
                if (sideIsWhite) {
                
                    // Pawn blocks: one step if empty, two steps only from inside the mask and with
                    // both squares empty, kept only where they land on a blocking square.
                    targetQuiet = state.blockSquares;
                    long one_forward = ((sq << 8) & occupancy) == 0
                        ? (sq << 8)
                        : 0;
                    long two_forward = 
                        ((0xFFFF & sq) != 0
                            && ((sq << 8) & occupancy) == 0
                            && ((sq << 16) & occupancy) == 0)
                        ? (sq << 16)
                        : 0;
                    targetQuiet &= one_forward | two_forward;
                } else {
                    
                    targetQuiet = state.blockSquares;
                    long one_forward = ((sq >>> 8) & occupancy) == 0
                        ? (sq >>> 8)
                        : 0;
                    long two_forward = 
                        ((0xFFFF_0000_0000_0000L & sq) != 0
                            && ((sq >>> 8) & occupancy) == 0
                            && ((sq >>> 16) & occupancy) == 0)
                        ? (sq >>> 16)
                        : 0;
                    targetQuiet &= one_forward | two_forward;
                }
                
                if (targetQuiet != 0) {
                    addQuietMoves(src, sq, targetQuiet);
                }
            } else {
                // Every other piece blocks by moving onto an empty square of the check line that
                // it can reach.
                if ((state.moves[src] & state.blockSquares & ~occupancy) != 0) {
                    targetQuiet = state.moves[src] & state.blockSquares & ~occupancy;
                    if ((sq & position.rooks) != 0) {
                        addMoves(4, src, sq, targetQuiet, false);

                    } else if ((sq & position.bishops) != 0) {
                        addMoves(3, src, sq, targetQuiet, false);

                    } else if ((sq & position.queens) != 0) {
                        addMoves(5, src, sq, targetQuiet, false);

                    } else if ((sq & position.knights) != 0) {
                        addMoves(2, src, sq, targetQuiet, false);
                    }
                }
            }
            sq <<= 1;
        }
    }

    /**
     * Castling is tried only outside check. Every square on the rook's and king's paths must be
     * empty apart from those two pieces, and no kingDanger square may lie on the king's path.
     */
    public void generateQuiets() {
        if (!position.isInCheck()) {
            if (sideIsWhite? position.canWhiteCastleShort() : position.canBlackCastleShort()) {
                long opponentTarget = position.castlingRooks[(sideIsWhite?0:2)];
                long castlingRookMoveBB = Position.castleRookTargets[(sideIsWhite?0:2)];
                // BitOps.range between the rook's landing and start squares, minus the start
                // square itself.
                long shortCastling = BitOps.range(
                    castlingRookMoveBB,
                    opponentTarget
                )
                    & ~opponentTarget;
                long ourKing = position.kings & ourPieces;
                long castlingKingMoveBB = Position.castleKingTargets[(sideIsWhite?0:2)];
                long shortK = BitOps.range(
                    ourKing,
                    castlingKingMoveBB
                )
                    & ~ourKing;
                if(((shortCastling | shortK) & occupancy & ~opponentTarget & ~ourKing) == 0
                    && (state.kingDanger[sideIndex] & shortK) == 0)
                {
                    // The destination given is the rook's square when castlingToRookSquare is set,
                    // otherwise the king's target; addMove ignores it for the board update.
                    addMove(
                        6, 
                        state.kingSquare[opponentIndex], 
                        ourKing,
                        position.castlingToRookSquare ? opponentTarget : castlingKingMoveBB,
                        false,
                        1);
                }
            }
            if (sideIsWhite? position.canWhiteCastleLong() : position.canBlackCastleLong()) {
                long opponentTarget = position.castlingRooks[(sideIsWhite?1:3)];
                long castlingRookMoveBB = Position.castleRookTargets[(sideIsWhite?1:3)];
                long longCastling = BitOps.range(
                    opponentTarget,
                    castlingRookMoveBB
                )
                    & ~opponentTarget;
                long ourKing = position.kings & ourPieces;
                long castlingKingMoveBB = Position.castleKingTargets[(sideIsWhite?1:3)];
                long longK = BitOps.range(
                    castlingKingMoveBB,
                    ourKing
                )
                    & ~ourKing;
                if(((longCastling | longK) & occupancy & ~opponentTarget & ~ourKing) == 0
                    && (state.kingDanger[sideIndex] & longK) == 0)
                {
                    addMove(
                        6,
                        state.kingSquare[opponentIndex],
                        ourKing,
                        position.castlingToRookSquare ? opponentTarget : castlingKingMoveBB,
                        false,
                        2);
                }
            }
        }

        // Plain quiet moves to empty squares; king steps avoid kingDanger squares.
        long sq = 1;
        for (int src = 0; src < 64; src++) {
            if ((ourPieces & sq) != 0) {
                if ((position.rooks & sq) != 0) {
                    addMoves(4, src, sq, state.moves[src] & ~occupancy, false);
                } else if ((position.bishops & sq) != 0) {
                    addMoves(3, src, sq, state.moves[src] & ~occupancy, false);
                } else if ((position.queens & sq) != 0) {
                    addMoves(5, src, sq, state.moves[src] & ~occupancy, false);
                } else if ((position.kings & sq) != 0) {
                    addMoves(6, src, sq, state.moves[src] & ~occupancy & ~state.kingDanger[sideIndex], false);
                } else if ((position.knights & sq) != 0) {
                    addMoves(2, src, sq, state.moves[src] & ~occupancy, false);
                }
                // Pawns take the same one- and two-step push rules as in evasions, without the
                // block-square filter.
                if ((position.pawns & sq) != 0) {
                    if (sideIsWhite) {
                        addQuietMoves(src, sq, 
                              (((sq << 8) & occupancy) == 0
                                ? (sq << 8) : 0)
                            | (((0xFFFF & sq) != 0
                                && ((sq << 8) & occupancy) == 0
                                && ((sq << 16) & occupancy) == 0)
                                ? (sq << 16) : 0));
                    } else {
                        addQuietMoves(src, sq,
                            (((sq >>> 8) & occupancy) == 0
                            ? (sq >>> 8) : 0)
                            | (((0xFFFF_0000_0000_0000L & sq) != 0
                                && ((sq >>> 8) & occupancy) == 0
                                && ((sq >>> 16) & occupancy) == 0)
                                ? (sq >>> 16) : 0));
                    }
                }
            }
            sq <<= 1;
        }

    }
    
    public boolean isFinished() {
        return finished;
    }

    public int getLastScore() {
        return lastScore;
    }

    /**
     * Lazily scores the last returned move when no score was kept from its bucket, as for quiets,
     * killers or a hash move.
     */
    public int getMoveScore() {
        if (moveScore == 32767) {
            moveScore = position.scoreMove(lastMove, state);
        }
        return moveScore;
    }

    public int nextMove() {

        // Each case falls through to the next when it has nothing to return, so one call can
        // advance several stages.
        switch (stage) {
            case 0: {  // hash move off the top
                stage++;
                if (hashMove != 0) {
                    lastMove = hashMove;
                    // The hash move is returned without generation when any move is allowed, when
                    // it is a queen promotion, or when its lazily computed score suits the mode.
                    // Otherwise it is silently dropped, since addMove skips it too.
                    if ((inCheck
                            || searchMode == 0
                            || Moves.getPromotion(hashMove) == 4
                            || (searchMode == 1 && Moves.isCapture(lastMove) && getMoveScore() >= 0)
                            || (searchMode == 2 && Moves.isSpecial(lastMove) && getMoveScore() >= 0)))
                    {
                        return lastMove;
                    }
                }
            }
            case 1: {
                // Generation happens here, after the hash move stage, so killers and the hash move
                // are known when addMove files moves.
                setupSearch();
                if (inCheck) {
                    generateEvasionCaptures();
                } else {
                    generateCaptures();
                }
                stage++;
            }
            case 2: {  // good captures, including queen promotions
                lastMove = pickBest(goodCount,  goodMoves,  goodRanks, goodScores);
                if (lastMove != 0) {
                    return lastMove;
                }
                stage++;
            }
            case 3: {  // bad captures
                lastMove = pickBest(badCount,  badMoves,  badRanks, badScores);
                if (lastMove != 0) {
                    return lastMove;
                }
                
                stage++;
            }
            case 4: {  // generate quiet moves
                if (inCheck) {
                    generateEvasionQuiets();
                } else {
                    // Mode 1 outside check stops after captures; killers and losing captures are
                    // never returned.
                    if (searchMode == 1) {
                        stage = 11;
                        return 0;
                    } else {
                        generateQuiets();
                    }
                }
                stage++;
            }
            case 5: {  // first killer
                // Killers are returned only after quiet generation has confirmed them as legal
                // moves in this position.
                stage++;
                finished = true;
                if (killer1Done) {
                    lastMove = killer1;
                    // Reset so getMoveScore scores the killer rather than showing a stale value.
                    moveScore = 32767;
                    return lastMove;
                }
            }
            case 6: {  // second killer
                stage++;
                if (killer2Done) {
                    lastMove = killer2;
                    moveScore = 32767;
                    return lastMove;
                }
            }
            case 7: {  // third killer
                stage++;
                if (killer3Done) {
                    lastMove = killer3;
                    moveScore = 32767;
                    return lastMove;
                }
            }
            case 8: {  // fourth killer
                stage++;
                if (killer4Done) {
                    lastMove = killer4;
                    moveScore = 32767;
                    return lastMove;
                }
            }
            case 9: {  // remaining quiets
                finished = false;
                lastMove = pickBest(quietCount,  quietMoves,  quietRanks, quietScores);
                if (lastMove != 0) {
                    return lastMove;
                }
                stage++;
            }
            case 10: {  // losing captures
                // Losing captures come last, worst loss last, ranked by their own exchange scores.
                lastMove = pickBest(losingCount,  losingMoves,  losingScores, losingScores);
                if (lastMove != 0) {
                    return lastMove;
                }
                stage = 11;
            }
            // Stage 11 and above: the pass is over and 0 means no more moves.
            default: {
                return 0;
            }
        }
    }
}
